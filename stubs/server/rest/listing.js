'use strict';
// The home listing (ProductsTaskDelegate, FetchProductsTask) and the favourites (ProductsAdapter,
// ProductListAbstractFragment.extractFavorites), answered from Parse class Products and
// UserFavoriteProducts {user, product}. Product JSON: productJson.js.

const express = require('express');
const Parse = require('parse/node');
const { MASTER, HttpError, findUser } = require('./common');
const { productsJson, distanceKm, bucketOf } = require('./productJson');

const router = express.Router();

const DEFAULT_ROWS = 20;
const MAX_ROWS = 10000;
const DEFAULT_STATUS = [1, 3];
const DELETED = 11;

function intParam(value, fallback) {
  const n = parseInt(value, 10);
  return Number.isNaN(n) ? fallback : n;
}

function numberParam(value) {
  if (value == null || String(value).trim() === '') return null;
  const n = Number(value);
  return Number.isNaN(n) ? null : n;
}

// Text without accents, lower case: "Câmera" and "camera" match.
function fold(text) {
  return String(text || '').normalize('NFD').replace(/[\u0300-\u036f]/g, '').toLowerCase();
}

function pageOf(req) {
  const rows = Math.min(Math.max(intParam(req.query.rows, DEFAULT_ROWS), 1), MAX_ROWS);
  const offset = Math.max(intParam(req.query.offset, 0), 0);
  return { rows, offset };
}

// The filters of a list request, from the query parameters ProductsTaskDelegate and
// SearchActivity send: latitude/longitude (none: the shipping list; 0,0: SearchActivity without a
// place, no distances), status ("1,3"), category, keyword (words in name or description; a tag is
// sent as "#tag"), priceRangeFrom/priceRangeTo (0 = no bound), user_object_id (one seller's
// products), userId (the asking user: sellers he blocked are left out), distance_radius or
// distance (km, -1 = any), shipment=true (only products that ship), sort (RECENT, DISTANCE,
// PRICEDOWN = cheapest first, PRICEUP = dearest first). distance_type is taken as sent; distances
// are always km, as the app labels them.
function filtersOf(query) {
  const latitude = numberParam(query.latitude);
  const longitude = numberParam(query.longitude);
  const hasPoint = latitude != null && longitude != null && Math.abs(latitude) <= 90 && Math.abs(longitude) <= 180
    && !(latitude === 0 && longitude === 0);
  const status = String(query.status || '').split(',').map((s) => parseInt(s, 10)).filter((n) => !Number.isNaN(n));
  const category = intParam(query.category, 0);
  const radius = numberParam(query.distance_radius != null ? query.distance_radius : query.distance);
  const sort = String(query.sort || 'RECENT').toUpperCase();
  return {
    origin: hasPoint ? new Parse.GeoPoint(latitude, longitude) : null,
    status: status.length > 0 ? status : DEFAULT_STATUS,
    category: category > 0 ? category : null,
    keyword: query.keyword ? fold(query.keyword).split(/\s+/).map((w) => w.replace(/^#+/, '')).filter(Boolean) : [],
    priceFrom: numberParam(query.priceRangeFrom) || null,
    priceTo: numberParam(query.priceRangeTo) || null,
    sellerId: query.user_object_id ? String(query.user_object_id) : null,
    askingUserId: query.userId ? String(query.userId) : null,
    radius: radius != null && radius > 0 ? radius : null,
    shipmentOnly: query.latitude == null && query.longitude == null ? true : query.shipment === 'true',
    sort: ['RECENT', 'DISTANCE', 'PRICEDOWN', 'PRICEUP'].includes(sort) ? sort : 'RECENT',
  };
}

async function blockedSellerIds(userId) {
  if (!userId) return new Set();
  const rows = await new Parse.Query('Blockeds').equalTo('user_from', userId).limit(MAX_ROWS).find(MASTER);
  return new Set(rows.map((b) => String(b.get('user_to'))));
}

function byOrder(sort) {
  const recent = (a, b) => b.row.createdAt - a.row.createdAt;
  const price = (a, b) => (Number(a.row.get('price')) || 0) - (Number(b.row.get('price')) || 0);
  const within = { RECENT: recent, DISTANCE: recent, PRICEDOWN: price, PRICEUP: (a, b) => price(b, a) }[sort];
  // Products without a place come after all others.
  const bucket = (x) => (x.distance == null ? Infinity : x.bucket);
  if (sort === 'DISTANCE') {
    return (a, b) => {
      const da = a.distance == null ? Infinity : a.distance;
      const db = b.distance == null ? Infinity : b.distance;
      return da !== db ? da - db : recent(a, b);
    };
  }
  // Near a point: nearest distance step first, then the chosen order inside each step.
  return (a, b) => (bucket(a) !== bucket(b) ? bucket(a) - bucket(b) : within(a, b) || recent(a, b));
}

// The matching Products rows in list order, each with its distance (km) from the origin.
async function findProducts(filters) {
  const query = new Parse.Query('Products')
    .containedIn('status', filters.status)
    .include('user')
    .limit(MAX_ROWS);
  if (filters.shipmentOnly) query.equalTo('shipment', true);
  if (filters.category != null) query.equalTo('category_id', filters.category);
  if (filters.priceFrom != null) query.greaterThanOrEqualTo('price', filters.priceFrom);
  if (filters.priceTo != null) query.lessThanOrEqualTo('price', filters.priceTo);
  if (filters.sellerId) query.equalTo('user_id', filters.sellerId);
  const rows = await query.find(MASTER);
  const blocked = await blockedSellerIds(filters.askingUserId);
  const found = [];
  for (const row of rows) {
    const sellerId = row.get('user') ? row.get('user').id : row.get('user_id');
    if (blocked.has(String(sellerId))) continue;
    if (filters.keyword.length > 0) {
      const text = fold(`${row.get('name') || ''} ${row.get('description') || ''}`);
      if (!filters.keyword.every((word) => text.includes(word))) continue;
    }
    const distance = distanceKm(row, filters.origin);
    if (filters.radius != null && (distance == null || distance > filters.radius)) continue;
    found.push({ row, distance, bucket: bucketOf(distance) });
  }
  found.sort(byOrder(filters.sort));
  return found;
}

// GET /v1/api/list and /v1/api/search[/] -> {info: {total_products, offset}, data: [product]}
async function list(req, res) {
  const filters = filtersOf(req.query);
  const { rows, offset } = pageOf(req);
  const found = await findProducts(filters);
  const page = found.slice(offset, offset + rows).map((f) => f.row);
  res.json({
    info: { total_products: found.length, offset },
    data: await productsJson(page, { origin: filters.origin }),
  });
}

router.get('/v1/api/list', list);
router.get('/v1/api/search', list);

// GET /v1/api/user/{id}/favorites[?rows=&offset=] -> {info, data: [product]}, the latest
// favourite first; deleted products are left out. Distances are from the user's gpscoords.
router.get('/v1/api/user/:id/favorites', async (req, res) => {
  const user = await findUser(req.params.id);
  if (!user) throw new HttpError(404, 'Usuário não encontrado');
  const { rows, offset } = pageOf(req);
  const favorites = await new Parse.Query('UserFavoriteProducts')
    .equalTo('user', user)
    .include('product')
    .include('product.user')
    .descending('createdAt')
    .limit(MAX_ROWS)
    .find(MASTER);
  const seen = new Set();
  const products = [];
  for (const f of favorites) {
    const product = f.get('product');
    if (!product || !product.isDataAvailable() || seen.has(product.id)) continue;
    if (Number(product.get('status')) === DELETED) continue;
    seen.add(product.id);
    products.push(product);
  }
  res.json({
    info: { total_products: products.length, offset },
    data: await productsJson(products.slice(offset, offset + rows), { origin: user.get('gpscoords') || null }),
  });
});

// POST /v1/api/user/{id}/favorite/add, body {userId, productId} -> {objectId} of the
// UserFavoriteProducts row (the existing one when the product is already a favourite). The row
// is the user's own: he removes it through Parse (ProductsAdapter).
router.post('/v1/api/user/:id/favorite/add', async (req, res) => {
  const userId = req.params.id;
  if (req.body.userId && String(req.body.userId) !== userId) throw new HttpError(400, 'userId não confere');
  if (!req.body.productId) throw new HttpError(400, 'productId é obrigatório');
  const user = await findUser(userId);
  if (!user) throw new HttpError(404, 'Usuário não encontrado');
  const product = await new Parse.Query('Products').equalTo('objectId', String(req.body.productId)).first(MASTER);
  if (!product || Number(product.get('status')) === DELETED) throw new HttpError(404, 'Produto não encontrado');
  let favorite = await new Parse.Query('UserFavoriteProducts').equalTo('user', user).equalTo('product', product).first(MASTER);
  if (!favorite) {
    favorite = new Parse.Object('UserFavoriteProducts');
    const acl = new Parse.ACL(user);
    acl.setPublicReadAccess(true);
    favorite.setACL(acl);
    favorite.set('user', user);
    favorite.set('product', product);
    await favorite.save(null, MASTER);
  }
  res.json({ objectId: favorite.id });
});

module.exports = router;
