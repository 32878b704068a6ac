'use strict';
// The location tracker of TrackerGPSService: POST /v1/api/trackings with Gson's Tracking
// {id (user id), latitude, longitude, updatedAt}. Parse class Trackings {userId, user, location
// (GeoPoint), reportedAt (the device's updatedAt)}: one row per user, the latest report wins.

const express = require('express');
const Parse = require('parse/node');
const { MASTER, HttpError, findUser } = require('./common');

const router = express.Router();

router.post('/v1/api/trackings', async (req, res) => {
  const { id, latitude, longitude, updatedAt } = req.body;
  const lat = Number(latitude);
  const lng = Number(longitude);
  if (!Number.isFinite(lat) || !Number.isFinite(lng) || Math.abs(lat) > 90 || Math.abs(lng) > 180) {
    throw new HttpError(400, 'Coordenadas inválidas');
  }
  const user = await findUser(id);
  if (!user) throw new HttpError(404, 'Usuário não encontrado');
  let row = await new Parse.Query('Trackings').equalTo('userId', user.id).first(MASTER);
  if (!row) {
    row = new Parse.Object('Trackings');
    row.setACL(new Parse.ACL());
    row.set('userId', user.id);
    row.set('user', user);
  }
  // Gson writes the date in the device's default format (e.g. "Dec 18, 2026, 2:28:00 PM").
  const reported = new Date(String(updatedAt || '').replace(/\u202f/g, ' '));
  row.set('location', new Parse.GeoPoint(lat, lng));
  row.set('reportedAt', Number.isNaN(reported.getTime()) ? new Date() : reported);
  await row.save(null, MASTER);
  res.json({ id: user.id, latitude: lat, longitude: lng });
});

module.exports = router;
