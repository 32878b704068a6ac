'use strict';
// Users, answered from Parse _User (models.User on the app side):
// GET /v1/api/user/{id} on api., apissl. and secure.marketplace.example.

const express = require('express');
const Parse = require('parse/node');
const { MASTER, HttpError, findUser, sessionUserId, avatarUrl } = require('./common');

const router = express.Router();

// Review.type: 1 = a seller reviews the buyer, 2 = a buyer reviews the seller.
async function averageRating(user, type) {
  const reviews = await new Parse.Query('Review')
    .equalTo('target', user)
    .equalTo('type', type)
    .select('rating')
    .limit(10000)
    .find(MASTER);
  const ratings = reviews.map((r) => Number(r.get('rating'))).filter((n) => !Number.isNaN(n));
  if (ratings.length === 0) return null;
  return ratings.reduce((a, b) => a + b, 0) / ratings.length;
}

function slugify(text) {
  return String(text || '').normalize('NFD').replace(/[\u0300-\u036f]/g, '')
    .toLowerCase().replace(/[^a-z0-9]+/g, '-').replace(/^-+|-+$/g, '');
}

// The e-mail address is given only to the user himself (SessionToken header of his session).
async function userJson(user, withEmail) {
  const sellerRating = await averageRating(user, 2);
  const buyerRating = await averageRating(user, 1);
  const json = {
    objectId: user.id,
    slug: slugify(user.get('username_public')),
    public_username: user.get('username_public') || null,
    avatar: avatarUrl(user),
    zipcode: user.get('zipcode') || null,
    city: user.get('city') || null,
    country_code: user.get('country_code') || null,
    reviewsRatingSeller: sellerRating != null ? sellerRating : (user.get('reviewsRatingSeller') ?? null),
    reviewsRatingBuyer: buyerRating != null ? buyerRating : (user.get('reviewsRatingBuyer') ?? null),
  };
  if (withEmail) json.email = user.get('email') || null;
  return json;
}

// GET /v1/api/user/{id} -> {objectId, slug, email (own user only), public_username, avatar,
// zipcode, city, country_code, reviewsRatingSeller, reviewsRatingBuyer}
router.get('/v1/api/user/:id', async (req, res) => {
  const user = await findUser(req.params.id);
  if (!user) throw new HttpError(404, 'Usuário não encontrado');
  const own = (await sessionUserId(req)) === user.id;
  res.json(await userJson(user, own));
});

module.exports = router;
module.exports.userJson = userJson;
