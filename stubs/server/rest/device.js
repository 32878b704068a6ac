'use strict';
// Devices: the kill-switch check of ProductListAbstractFragment.sendImeiToServer and the push
// registration of ProductListingActivity.doOnRegistered.
//
// Parse class BlockedDevices {imei, blocked}: a device is blocked while a row for its IMEI has
// blocked == true.
// Parse class PushDevices {deviceToken, deviceType, imei, userId, user, appIdentifier, appVersion,
// appName}: one row per push token, the latest registration wins.

const express = require('express');
const Parse = require('parse/node');
const { MASTER, HttpError, findUser } = require('./common');

const router = express.Router();

// GET /fenix/api/block/imei/:imei -> {"blocked": bool}
router.get('/fenix/api/block/imei/:imei', async (req, res) => {
  const blocked = await new Parse.Query('BlockedDevices')
    .equalTo('imei', req.params.imei)
    .equalTo('blocked', true)
    .first(MASTER);
  res.json({ blocked: Boolean(blocked) });
});

// POST /v1/api/user/{id}/install, body {appIdentifier, appVersion, appName, imei, userId,
// deviceToken, deviceType}. The id is empty when the app has no current user.
router.post(/^\/v1\/api\/user\/([^/]*)\/install\/?$/, async (req, res) => {
  const userId = req.params[0];
  const body = req.body;
  if (!body.deviceToken) throw new HttpError(400, 'deviceToken é obrigatório');
  let user = null;
  if (userId) {
    user = await findUser(userId);
    if (!user) throw new HttpError(404, 'Usuário não encontrado');
  }
  let device = await new Parse.Query('PushDevices').equalTo('deviceToken', String(body.deviceToken)).first(MASTER);
  if (!device) {
    device = new Parse.Object('PushDevices');
    device.setACL(new Parse.ACL());
  }
  device.set('deviceToken', String(body.deviceToken));
  device.set('deviceType', String(body.deviceType || 'android'));
  for (const field of ['imei', 'appIdentifier', 'appVersion', 'appName']) {
    device.set(field, body[field] == null ? '' : String(body[field]));
  }
  device.set('userId', userId);
  if (user) device.set('user', user); else device.unset('user');
  await device.save(null, MASTER);
  res.json({ objectId: device.id, userId, deviceToken: device.get('deviceToken') });
});

module.exports = router;
