'use strict';
// Stand-in for the reverse-geocoding service the app calls (api.geo-service.example, answering in
// the Google geocoder's shape): the place of Parse class GeoPlaces (seeded from seed.json) nearest
// to the given point.

const express = require('express');
const Parse = require('parse/node');
const { MASTER } = require('./common');

const router = express.Router();

function component(longName, shortName, type) {
  return { long_name: longName, short_name: shortName, types: [type] };
}

// GET /index_alpha.php/?api_type=georeverse&input={lat},{lng} -> {results: [{formatted_address,
// address_components}]}, or {results: []} (status ZERO_RESULTS) for input that is not a point.
router.get(['/index_alpha.php', '/index_alpha.php/'], async (req, res) => {
  const [lat, lng] = String(req.query.input || '').split(',').map(Number);
  if (req.query.api_type !== 'georeverse' || !Number.isFinite(lat) || !Number.isFinite(lng)) {
    res.json({ results: [], status: 'ZERO_RESULTS' });
    return;
  }
  const point = new Parse.GeoPoint(lat, lng);
  let nearest = null;
  let nearestKm = Infinity;
  for (const place of await new Parse.Query('GeoPlaces').limit(1000).find(MASTER)) {
    const km = point.kilometersTo(new Parse.GeoPoint(place.get('latitude'), place.get('longitude')));
    if (km < nearestKm) {
      nearest = place;
      nearestKm = km;
    }
  }
  if (!nearest) {
    res.json({ results: [], status: 'ZERO_RESULTS' });
    return;
  }
  const p = (field) => nearest.get(field);
  res.json({
    status: 'OK',
    results: [{
      formatted_address: `${p('route')} - ${p('neighborhood')}, ${p('city')} - ${p('state')}, ${p('zipcode')}, ${p('country')}`,
      address_components: [
        component(p('route'), p('route'), 'route'),
        component(p('neighborhood'), p('neighborhood'), 'neighborhood'),
        component(p('city'), p('city'), 'locality'),
        component(p('state_name'), p('state'), 'administrative_area_level_1'),
        component(p('country'), p('country_code'), 'country'),
        component(p('zipcode'), p('zipcode'), 'postal_code'),
      ],
    }],
  });
});

module.exports = router;
