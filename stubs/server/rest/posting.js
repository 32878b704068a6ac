'use strict';
// Posting a product: the online-payment settings the posting form asks for (seller eligibility,
// payment without shipment, the price range and the seller's profit after the fee), the image
// upload and product creation of the "new upload" flow, the product sync called after an edit,
// and the IP-location service (an outside service: here a table of addresses in Parse class
// IpLocations, seeded from seed.json).
//
// The settings are Parse Config values (set at start by index.js when absent):
//   onlinePaymentSellers           whether sellers may sell with online payment at all
//   paymentWithoutShipping         whether payment on hand-over in person is offered
//   onlinePaymentMinPrice/MaxPrice global price range for online payment (a _User may carry its
//                                  own onlinePaymentMinPrice/onlinePaymentMaxPrice)
//   sellerFeePercent, sellerFeeFixed  the fee rule: profit = price - price * percent / 100 - fixed

const express = require('express');
const Parse = require('parse/node');
const { MASTER, HttpError, findUser } = require('./common');

const router = express.Router();

function wrap(handler) {
  return (req, res, next) => Promise.resolve(handler(req, res, next)).catch(next);
}

async function setting(name) {
  const config = await Parse.Config.get(MASTER);
  const value = config.get(name);
  if (value === undefined) throw new HttpError(500, `Configuração ausente: ${name}`);
  return value;
}

function sendBoolean(res, value) {
  res.type('text/plain').send(value ? 'true' : 'false');
}

// GET /v1/api/config/sellers/boolean/{userId} -> "true" when this user may sell with online payment.
router.get('/v1/api/config/sellers/boolean/:userId', wrap(async (req, res) => {
  const user = await findUser(req.params.userId);
  sendBoolean(res, Boolean(user) && user.get('onlinePaymentBlocked') !== true && (await setting('onlinePaymentSellers')) === true);
}));

// GET /v1/api/config/payments/boolean/paymentWithoutShipping?userId= -> "true" when the seller may be
// paid on hand-over in person.
router.get('/v1/api/config/payments/boolean/paymentWithoutShipping', wrap(async (req, res) => {
  const user = await findUser(String(req.query.userId || ''));
  sendBoolean(res, Boolean(user) && (await setting('paymentWithoutShipping')) === true);
}));

// GET /v1/api/config/payments?userId= -> {globalMinPrice, globalMaxPrice[, userMinPrice, userMaxPrice]}
router.get('/v1/api/config/payments', wrap(async (req, res) => {
  const answer = {
    globalMinPrice: await setting('onlinePaymentMinPrice'),
    globalMaxPrice: await setting('onlinePaymentMaxPrice'),
  };
  const user = await findUser(String(req.query.userId || ''));
  if (user && typeof user.get('onlinePaymentMinPrice') === 'number') answer.userMinPrice = user.get('onlinePaymentMinPrice');
  if (user && typeof user.get('onlinePaymentMaxPrice') === 'number') answer.userMaxPrice = user.get('onlinePaymentMaxPrice');
  res.json(answer);
}));

// The seller's profit for a price after the fee rule, to the cent.
async function sellerProfit(price) {
  const percent = await setting('sellerFeePercent');
  const fixed = await setting('sellerFeeFixed');
  return Math.max(0, Math.round((price - (price * percent) / 100 - fixed) * 100) / 100);
}

// POST /v1/api/product/fee {user, price} -> {price, fee, sellerProfit}
router.post('/v1/api/product/fee', wrap(async (req, res) => {
  const price = Number(req.body.price);
  if (!Number.isFinite(price) || price <= 0) throw new HttpError(400, 'Preço inválido');
  if (!(await findUser(String(req.body.user || '')))) throw new HttpError(404, 'Usuário não encontrado');
  const profit = await sellerProfit(price);
  res.json({ price, fee: Math.round((price - profit) * 100) / 100, sellerProfit: profit });
}));

// Splits a multipart/form-data body into its parts: [{name, filename, type, data(Buffer)}].
function multipartParts(body, contentType) {
  const match = /boundary=(?:"([^"]+)"|([^;]+))/i.exec(contentType || '');
  if (!match) throw new HttpError(400, 'Envio multipart sem boundary');
  const delimiter = Buffer.from('--' + (match[1] || match[2]).trim());
  const parts = [];
  let start = body.indexOf(delimiter);
  while (start >= 0) {
    const afterDelimiter = start + delimiter.length;
    if (body.slice(afterDelimiter, afterDelimiter + 2).toString() === '--') break;
    const headerEnd = body.indexOf('\r\n\r\n', afterDelimiter);
    const next = body.indexOf(delimiter, afterDelimiter);
    if (headerEnd < 0 || next < 0) break;
    const headers = body.slice(afterDelimiter, headerEnd).toString('latin1');
    const name = /name="([^"]*)"/i.exec(headers);
    const filename = /filename="([^"]*)"/i.exec(headers);
    const type = /content-type:\s*([^\r\n;]+)/i.exec(headers);
    parts.push({
      name: name ? name[1] : '',
      filename: filename ? filename[1] : null,
      type: type ? type[1].trim() : null,
      // The part's data ends with the CRLF that comes before the next delimiter.
      data: body.slice(headerEnd + 4, next - 2),
    });
    start = next;
  }
  return parts;
}

// POST /timthumb/UploadAWS (multipart, file in "fileUpload") -> {url}: the picture is stored as a
// Parse file, the way ParseFiles of the older flow are.
router.post('/timthumb/UploadAWS', wrap(async (req, res) => {
  const file = multipartParts(req.rawBuffer, req.get('Content-Type')).find((p) => p.name === 'fileUpload' && p.filename !== null);
  if (!file || file.data.length === 0) throw new HttpError(400, 'Nenhuma imagem enviada');
  const safeName = (file.filename || 'image').replace(/[^A-Za-z0-9._-]/g, '_') || 'image';
  const saved = await new Parse.File(safeName, { base64: file.data.toString('base64') }, file.type || undefined).save(MASTER);
  res.json({ url: saved.url(), name: saved.name() });
}));

// A file URL given out by UploadAWS, as the Parse file it names (null for any other URL).
function parseFileOf(url) {
  const match = /\/files\/[^/]+\/([^/?#]+)$/.exec(String(url || ''));
  return match ? Parse.File.fromJSON({ __type: 'File', name: decodeURIComponent(match[1]), url }) : null;
}

// POST /v1/api/product/add {name, description, categoryId, price, status, user{objectId},
// product_images[], latitude, longitude} -> {objectId}: the product of the new upload flow, as a
// Parse Products row with the uploaded pictures as image_0..image_4.
router.post('/v1/api/product/add', wrap(async (req, res) => {
  const p = req.body || {};
  const user = await findUser(p.user && p.user.objectId);
  if (!user) throw new HttpError(404, 'Usuário não encontrado');
  if (!p.name || !(Number(p.price) > 0)) throw new HttpError(400, 'Produto inválido');
  const images = Array.isArray(p.product_images) ? p.product_images.map(parseFileOf) : [];
  if (images.length === 0 || images.some((f) => f === null)) throw new HttpError(400, 'Imagens inválidas');
  const product = new Parse.Object('Products');
  product.set({
    name: String(p.name),
    name_dirify: String(p.name),
    description: String(p.description || ''),
    category_id: Number(p.categoryId) || 0,
    price: Number(p.price),
    status: Number(p.status) || 1,
    processed: false,
    platform: 'android',
    user,
    user_id: user.id,
  });
  images.slice(0, 5).forEach((file, i) => product.set('image_' + i, file));
  for (const field of ['city', 'country_code', 'address']) {
    if (user.get(field)) product.set(field, user.get(field));
  }
  if (user.get('zipcode')) product.set('zip_code', user.get('zipcode'));
  if (Number.isFinite(p.latitude) && Number.isFinite(p.longitude) && (p.latitude !== 0 || p.longitude !== 0)) {
    product.set('gpscoords', new Parse.GeoPoint(p.latitude, p.longitude));
  } else if (user.get('gpscoords')) {
    product.set('gpscoords', user.get('gpscoords'));
  }
  const acl = new Parse.ACL(user);
  acl.setPublicReadAccess(true);
  product.setACL(acl);
  await product.save(null, MASTER);
  res.json({ objectId: product.id });
}));

// GET /v1/api/sincronizedb.json?product_id= -> the product as it now stands in Parse, which the
// listings read directly (there is no second database to copy it to).
router.get('/v1/api/sincronizedb.json', wrap(async (req, res) => {
  const id = String(req.query.product_id || '');
  const product = id ? await new Parse.Query('Products').get(id, MASTER).catch(() => null) : null;
  if (!product) throw new HttpError(404, 'Produto não encontrado');
  res.json({ product_id: product.id, status: product.get('status'), updatedAt: product.updatedAt.toISOString() });
}));

// GET /v1/api/location/ip -> {latitude, longitude, country_code, city, zipcode} for the caller's
// address, from the IpLocations table.
router.get('/v1/api/location/ip', wrap(async (req, res) => {
  const ip = String(req.socket.remoteAddress || '').replace(/^::ffff:/, '');
  const row = await new Parse.Query('IpLocations').equalTo('ip', ip).first(MASTER);
  if (!row) throw new HttpError(404, `Endereço sem localização: ${ip}`);
  res.json({
    latitude: row.get('latitude'),
    longitude: row.get('longitude'),
    country_code: row.get('country_code'),
    city: row.get('city'),
    zipcode: row.get('zipcode'),
  });
}));

module.exports = router;
module.exports.setting = setting;
module.exports.sellerProfit = sellerProfit;
