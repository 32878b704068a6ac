'use strict';
// The product detail (ProductActivity2; also MessagesActivity and BuyerTracking): one product's
// JSON with the asking user's vote, the like/dislike vote (Parse class ProductVotes, see
// productJson.js), the product and avatar pictures and the timthumb picture proxy.

const express = require('express');
const Parse = require('parse/node');
const { MASTER, HttpError, findUser, sessionUserId } = require('./common');
const { productsJson, votesOf, likeProportion } = require('./productJson');
const { fileBytes, transform } = require('./images');

const router = express.Router();

const DELETED = 11;
const IMAGE_FIELDS = ['image_0', 'image_1', 'image_2', 'image_3', 'image_4', 'image_5'];
const PRODUCT_IMAGE_PATH = /^\/v1\/api\/product\/(?:get\/)?([^/]+)\/image$/;
// Some callers leave a space after "avatar" (Constants, MessageAdapter).
const AVATAR_PATH = /^\/(?:v1\/api|fenix\/api|api)\/user\/([^/]+)\/avatar(?:\s|%20)*$/;

async function findProduct(id) {
  const product = await new Parse.Query('Products').equalTo('objectId', id).include('user').first(MASTER);
  if (!product || Number(product.get('status')) === DELETED) throw new HttpError(404, 'Produto não encontrado');
  return product;
}

// The user of the request's session, when the UserId header (sent with it) names the same user:
// the app's shared HTTP client keeps an old session token after a log-out.
async function askingUserId(req) {
  const id = await sessionUserId(req);
  const named = req.get('UserId');
  return id && (!named || named === id) ? id : null;
}

// GET /v1/api/product/{id} -> the product JSON (productJson.js); distance from the asking user's
// place, like/dislike for him.
router.get('/v1/api/product/:id', async (req, res) => {
  const product = await findProduct(req.params.id);
  const userId = await askingUserId(req);
  const user = userId ? await findUser(userId) : null;
  const [json] = await productsJson([product], { origin: (user && user.get('gpscoords')) || null, userId });
  res.json(json);
});

// POST /v1/api/product/{id}/like, body {userId, like: bool} (the session's own user) -> {like,
// dislike, likeProportion}: the user's one vote on the product, given or changed.
router.post('/v1/api/product/:id/like', async (req, res) => {
  const userId = await askingUserId(req);
  if (!userId || String(req.body.userId) !== userId) throw new HttpError(401, 'Sessão inválida');
  if (typeof req.body.like !== 'boolean') throw new HttpError(400, 'like deve ser true ou false');
  const product = await findProduct(req.params.id);
  if (product.get('user') && product.get('user').id === userId) throw new HttpError(400, 'Não é possível votar no próprio produto');
  const user = Parse.User.createWithoutData(userId);
  let vote = await new Parse.Query('ProductVotes').equalTo('product', product).equalTo('user', user).first(MASTER);
  if (!vote) {
    vote = new Parse.Object('ProductVotes');
    const acl = new Parse.ACL();
    acl.setPublicReadAccess(true);
    vote.setACL(acl);
    vote.set({ product, user });
  }
  vote.set('like', req.body.like);
  await vote.save(null, MASTER);
  const votes = (await votesOf([product], userId)).get(product.id);
  res.json({ like: votes.mine === true, dislike: votes.mine === false, likeProportion: likeProportion(votes) });
});

// The URL of the picture a path of this API or a Parse file URL names, or null.
async function pictureUrl(url) {
  const path = new URL(url, 'http://localhost').pathname;
  let match = PRODUCT_IMAGE_PATH.exec(path);
  if (match) {
    const product = await findProduct(decodeURIComponent(match[1]));
    const field = IMAGE_FIELDS.find((f) => product.get(f) && product.get(f).url());
    return field ? product.get(field).url() : null;
  }
  match = AVATAR_PATH.exec(path);
  if (match) {
    const user = await findUser(decodeURIComponent(match[1]));
    if (!user) throw new HttpError(404, 'Usuário não encontrado');
    const file = user.get('avatar');
    if (file && file.url()) return file.url();
    // A Facebook picture is served only when it is a picture of this API.
    return user.get('avatar_f') && !AVATAR_PATH.test(new URL(user.get('avatar_f'), 'http://localhost').pathname)
      ? pictureUrl(user.get('avatar_f')) : null;
  }
  return /\/files\/[^/]+\/[^/]+$/.test(path) ? url : null;
}

async function sendPicture(res, url, query) {
  const bytes = url ? await fileBytes(url) : null;
  if (!bytes) throw new HttpError(404, 'Imagem não encontrada');
  const picture = transform(bytes, query);
  res.type(picture.type).send(picture.body);
}

// GET /v1/api/product/{id}/image, /v1/api/product/get/{id}/image: the product's first picture;
// GET /v1/api/user/{id}/avatar (also under /fenix/api and /api): the user's picture. Both take
// the proxy's w, h and blur.
router.get([PRODUCT_IMAGE_PATH, AVATAR_PATH], async (req, res) => {
  await sendPicture(res, await pictureUrl(req.path), req.query);
});

// GET /timthumb/timthumb.php?src={url}&w=&h=&blur=true: the picture src names (a Parse file or a
// picture path of this API, on any host), resized as asked.
router.get('/timthumb/timthumb.php', async (req, res) => {
  if (!req.query.src) throw new HttpError(400, 'src é obrigatório');
  await sendPicture(res, await pictureUrl(String(req.query.src)), req.query);
});

module.exports = router;
