'use strict';
// Parse class Products (as the app writes it: ParseProductNewUploadDelegate, ShippingInfo,
// DialogPink) -> the product JSON the app reads (models/Products.createProduct and the Gson
// models/api/Product):
//   {objectId, name, description, price, currency, latitude, longitude, distance, radius, bucket,
//    product_images: [url, ...], createdAt "dd/MM/yyyy HH:mm", timeAgo, status, favoriteCount,
//    visits, city, categoryId, categoryName, shipment, paymentWithoutShipment, shareLink,
//    likeProportion, like, dislike (the asking user's vote; only when he is known),
//    user: {objectId, public_username, avatar, zipcode, reviewsRatingSeller, ...}}
// Votes: Parse class ProductVotes {user -> _User, product -> Products, like (bool)}, one row per
// user and product; likeProportion = likes / all votes (null without votes).
// Distances are kilometres (the app labels every distance "km"). `bucket` groups distances in
// steps of `radius` km: a product 4 km away has bucket 2 of radius 3, shown "até 6 km de você".

const Parse = require('parse/node');
const { MASTER } = require('./common');
const { userJson } = require('./account');

const BUCKET_RADIUS_KM = 3;
const IMAGE_FIELDS = ['image_0', 'image_1', 'image_2', 'image_3', 'image_4', 'image_5'];
const SHARE_LINK = 'http://www.marketplace.example/product/%s';

function pad(n) {
  return String(n).padStart(2, '0');
}

function formatDate(date) {
  return `${pad(date.getDate())}/${pad(date.getMonth() + 1)}/${date.getFullYear()} ${pad(date.getHours())}:${pad(date.getMinutes())}`;
}

// "hoje", "1 dia atrás", "5 dias atrás" (AmbatanaProduct.DATE_TEXT_SINGULAR / _PLURAL).
function timeAgo(date, now) {
  const days = Math.floor((now.getTime() - date.getTime()) / 86400000);
  if (days <= 0) return 'hoje';
  return days === 1 ? '1 dia atrás' : `${days} dias atrás`;
}

function imageUrls(row) {
  const urls = [];
  for (const field of IMAGE_FIELDS) {
    const file = row.get(field);
    if (file && typeof file.url === 'function' && file.url()) urls.push(file.url());
  }
  return urls;
}

// Kilometres from origin (a Parse.GeoPoint) to the product, or null when either is unknown.
function distanceKm(row, origin) {
  const point = row.get('gpscoords');
  if (!origin || !point) return null;
  return origin.kilometersTo(point);
}

function bucketOf(distance) {
  if (distance == null) return 0;
  return Math.max(1, Math.ceil(distance / BUCKET_RADIUS_KM));
}

function numberOrNull(value) {
  if (value == null || value === '') return null;
  const n = Number(value);
  return Number.isNaN(n) ? null : n;
}

// Category names of one language by id (falls back to English, as catalog.js).
async function categoryNames(language) {
  let rows = await new Parse.Query('Categories').equalTo('language_code', language).limit(1000).find(MASTER);
  if (rows.length === 0 && language !== 'en') {
    rows = await new Parse.Query('Categories').equalTo('language_code', 'en').limit(1000).find(MASTER);
  }
  const names = new Map();
  for (const c of rows) names.set(Number(c.get('category_id')), c.get('name'));
  return names;
}

// Number of UserFavoriteProducts rows per product id.
async function favoriteCounts(rows) {
  const counts = new Map();
  if (rows.length === 0) return counts;
  const favorites = await new Parse.Query('UserFavoriteProducts')
    .containedIn('product', rows)
    .select('product')
    .limit(100000)
    .find(MASTER);
  for (const f of favorites) {
    const id = f.get('product') && f.get('product').id;
    if (id) counts.set(id, (counts.get(id) || 0) + 1);
  }
  return counts;
}

// Per product id: {likes, dislikes, mine (true = like, false = dislike, null = no vote)}.
async function votesOf(rows, userId) {
  const votes = new Map(rows.map((r) => [r.id, { likes: 0, dislikes: 0, mine: null }]));
  if (rows.length === 0) return votes;
  const found = await new Parse.Query('ProductVotes').containedIn('product', rows).limit(100000).find(MASTER);
  for (const v of found) {
    const vote = votes.get(v.get('product').id);
    if (!vote) continue;
    if (v.get('like') === true) vote.likes++;
    else vote.dislikes++;
    if (userId && v.get('user') && v.get('user').id === userId) vote.mine = v.get('like') === true;
  }
  return votes;
}

function likeProportion(vote) {
  const all = vote.likes + vote.dislikes;
  return all === 0 ? null : vote.likes / all;
}

// One product's JSON; extras: {distance (km or null), favoriteCount, categoryName, user (JSON),
// vote (of votesOf), userId (the asking user, who gets like/dislike)}.
function productJson(row, extras) {
  const point = row.get('gpscoords');
  const created = row.createdAt || new Date();
  const distance = extras.distance == null ? null : Math.round(extras.distance * 100) / 100;
  const json = {
    objectId: row.id,
    name: row.get('name') ?? null,
    description: row.get('description') ?? null,
    price: numberOrNull(row.get('price')),
    currency: row.get('currency') ?? null,
    latitude: point ? point.latitude : null,
    longitude: point ? point.longitude : null,
    distance,
    radius: distance == null ? 0 : BUCKET_RADIUS_KM,
    bucket: bucketOf(extras.distance),
    product_images: imageUrls(row),
    createdAt: formatDate(created),
    timeAgo: timeAgo(created, new Date()),
    status: numberOrNull(row.get('status')),
    favoriteCount: extras.favoriteCount || 0,
    visits: numberOrNull(row.get('visits')) || 0,
    city: row.get('city') ?? null,
    zip_code: row.get('zip_code') ?? null,
    categoryId: numberOrNull(row.get('category_id')),
    categoryName: extras.categoryName ?? null,
    shipment: row.get('shipment') === true,
    paymentWithoutShipment: row.get('paymentWithoutShipment') === true,
    shareLink: SHARE_LINK.replace('%s', row.id),
    user: extras.user || null,
    likeProportion: extras.vote ? likeProportion(extras.vote) : null,
  };
  if (extras.vote && extras.userId) Object.assign(json, { like: extras.vote.mine === true, dislike: extras.vote.mine === false });
  return json;
}

// The JSON of several Products rows (fetched with include('user')), in their order. options:
// {origin: Parse.GeoPoint of the asking device or null, language: categories' language ('pt'),
// userId: the asking user, whose vote each product carries}.
async function productsJson(rows, options) {
  const opts = options || {};
  const names = await categoryNames(opts.language || 'pt');
  const counts = await favoriteCounts(rows);
  const votes = await votesOf(rows, opts.userId || null);
  const users = new Map();
  const out = [];
  for (const row of rows) {
    const owner = row.get('user');
    let user = null;
    if (owner && owner.id) {
      if (!users.has(owner.id)) {
        const full = owner.isDataAvailable() ? owner : await new Parse.Query(Parse.User).get(owner.id, MASTER).catch(() => null);
        users.set(owner.id, full ? await userJson(full, false) : { objectId: owner.id });
      }
      user = users.get(owner.id);
    }
    out.push(productJson(row, {
      distance: distanceKm(row, opts.origin || null),
      favoriteCount: counts.get(row.id),
      categoryName: names.get(numberOrNull(row.get('category_id'))),
      user,
      vote: votes.get(row.id),
      userId: opts.userId || null,
    }));
  }
  return out;
}

module.exports = { productJson, productsJson, votesOf, likeProportion, distanceKm, bucketOf, formatDate, BUCKET_RADIUS_KM };
