'use strict';
// The profile screen (UserDetailsActivity, UserDetailProductListFragment): a seller's products by
// status, friends in common and blocking. The user himself is GET /v1/api/user/{id}
// (account.js), his favourites GET /v1/api/user/{id}/favorites (listing.js).
//
// Parse class FacebookFriends {userId, facebookId, name, picture}: one row per Facebook friend of
// a user of the app, as the Graph API gave them (the friend graph is not rebuilt here).
// Parse class Blockeds {user_from, user_to} (user ids, as the app writes it; listing.js leaves
// the products of blocked sellers out).

const express = require('express');
const Parse = require('parse/node');
const { MASTER, HttpError, findUser } = require('./common');
const { productsJson } = require('./productJson');

const router = express.Router();

const MAX_ROWS = 10000;
const PROFILE_STATUS = [1, 3];

function intParam(value, fallback) {
  const n = parseInt(value, 10);
  return Number.isNaN(n) ? fallback : n;
}

// GET /v1/api/profile/{status}/{uid}[?rows=&offset=] -> {info: {total_products, offset}, data:
// [product]}: the user's products on sale (1) or sold (3), the latest first.
router.get('/v1/api/profile/:status/:uid', async (req, res) => {
  const status = intParam(req.params.status, 0);
  if (!PROFILE_STATUS.includes(status)) throw new HttpError(400, 'status inválido');
  const user = await findUser(req.params.uid);
  if (!user) throw new HttpError(404, 'Usuário não encontrado');
  const rows = Math.min(Math.max(intParam(req.query.rows, MAX_ROWS), 1), MAX_ROWS);
  const offset = Math.max(intParam(req.query.offset, 0), 0);
  const query = new Parse.Query('Products').equalTo('user_id', user.id).equalTo('status', status);
  const total = await query.count(MASTER);
  const page = await query.include('user').descending('createdAt').skip(offset).limit(rows).find(MASTER);
  res.json({
    info: { total_products: total, offset },
    data: await productsJson(page, { origin: user.get('gpscoords') || null }),
  });
});

// GET /v1/api/friendsInCommon/{me}/{other} -> {mutual_friends: {data: [{name, picture}],
// summary: {total_count}}}: the Facebook friends both users have, by Facebook id.
router.get('/v1/api/friendsInCommon/:me/:other', async (req, res) => {
  const friendsOf = (userId) => new Parse.Query('FacebookFriends').equalTo('userId', userId).ascending('createdAt').limit(MAX_ROWS).find(MASTER);
  const mine = await friendsOf(req.params.me);
  const theirs = new Set((await friendsOf(req.params.other)).map((f) => String(f.get('facebookId'))));
  const seen = new Set();
  const data = [];
  for (const friend of mine) {
    const id = String(friend.get('facebookId'));
    if (!theirs.has(id) || seen.has(id)) continue;
    seen.add(id);
    data.push({ name: friend.get('name') || '', picture: friend.get('picture') || '' });
  }
  res.json({ mutual_friends: { data, summary: { total_count: data.length } } });
});

// POST /v1/api/userBlock, body {userId, userBlockedId} -> {objectId, userId, userBlockedId}: the
// Blockeds row of the pair, made when the app's own row is not there yet (blocking twice keeps
// the one block).
router.post('/v1/api/userBlock', async (req, res) => {
  const userId = req.body.userId ? String(req.body.userId) : '';
  const blockedId = req.body.userBlockedId ? String(req.body.userBlockedId) : '';
  if (!userId || !blockedId) throw new HttpError(400, 'userId e userBlockedId são obrigatórios');
  if (userId === blockedId) throw new HttpError(400, 'Não é possível bloquear a si mesmo');
  if (!(await findUser(userId)) || !(await findUser(blockedId))) throw new HttpError(404, 'Usuário não encontrado');
  let block = await new Parse.Query('Blockeds').equalTo('user_from', userId).equalTo('user_to', blockedId)
    .ascending('createdAt').first(MASTER);
  if (!block) {
    block = new Parse.Object('Blockeds');
    block.set('user_from', userId);
    block.set('user_to', blockedId);
    await block.save(null, MASTER);
  }
  res.json({ objectId: block.id, userId, userBlockedId: blockedId });
});

module.exports = router;
