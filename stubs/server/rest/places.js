'use strict';
// The places proxy the location screens call (index_alpha.php, once Google's Places and
// Geocoding relay): api_type=autocomplete (PlacesAutoCompleteAdapter), details (GetPlaceDetails)
// and georeverse (LocationExtractorDelegate), answered in Google's shapes from Parse class Places
// {placeId, formatted_address, route, neighborhood, city, state, country_code, country, zipcode,
// latitude, longitude} (seeded from seed.json).

const express = require('express');
const Parse = require('parse/node');
const { MASTER, HttpError } = require('./common');

const router = express.Router();

const MAX_PREDICTIONS = 5;
// A point farther than this from every known place has no address.
const GEOREVERSE_MAX_KM = 30;

function fold(text) {
  return String(text || '').normalize('NFD').replace(/[\u0300-\u036f]/g, '').toLowerCase();
}

function allPlaces() {
  return new Parse.Query('Places').limit(10000).find(MASTER);
}

function pointOf(place) {
  return new Parse.GeoPoint(Number(place.get('latitude')), Number(place.get('longitude')));
}

// Google's address_components, the types ExtendedAddress.obtain reads first.
function addressJson(place) {
  const component = (type, long, short) => ({ long_name: long, short_name: short || long, types: [type] });
  const components = [];
  if (place.get('route')) components.push(component('route', place.get('route')));
  if (place.get('neighborhood')) components.push(component('sublocality_level_1', place.get('neighborhood')));
  components.push(component('locality', place.get('city')));
  components.push(component('administrative_area_level_1', place.get('state')));
  components.push(component('country', place.get('country'), place.get('country_code')));
  if (place.get('zipcode')) components.push(component('postal_code', place.get('zipcode')));
  return {
    place_id: place.get('placeId'),
    formatted_address: place.get('formatted_address'),
    address_components: components,
    geometry: { location: { lat: Number(place.get('latitude')), lng: Number(place.get('longitude')) } },
  };
}

async function autocomplete(input) {
  const words = fold(input).split(/[\s,]+/).filter(Boolean);
  if (words.length === 0) return { status: 'ZERO_RESULTS', predictions: [] };
  const found = (await allPlaces()).filter((p) => words.every((w) => fold(p.get('formatted_address')).includes(w)));
  const predictions = found.slice(0, MAX_PREDICTIONS).map((p) => ({
    description: p.get('formatted_address'),
    place_id: p.get('placeId'),
  }));
  return { status: predictions.length > 0 ? 'OK' : 'ZERO_RESULTS', predictions };
}

async function details(placeId) {
  const place = await new Parse.Query('Places').equalTo('placeId', String(placeId)).first(MASTER);
  if (!place) throw new HttpError(404, 'Local não encontrado');
  return { status: 'OK', result: addressJson(place) };
}

// input "lat,lng" -> the address of the nearest known place.
async function georeverse(input) {
  const [lat, lng] = String(input).split(',').map(Number);
  if (Number.isNaN(lat) || Number.isNaN(lng) || Math.abs(lat) > 90 || Math.abs(lng) > 180) {
    throw new HttpError(400, 'input deve ser latitude,longitude');
  }
  const point = new Parse.GeoPoint(lat, lng);
  let nearest = null;
  let nearestKm = Infinity;
  for (const place of await allPlaces()) {
    const km = point.kilometersTo(pointOf(place));
    if (km < nearestKm) {
      nearest = place;
      nearestKm = km;
    }
  }
  if (!nearest || nearestKm > GEOREVERSE_MAX_KM) return { status: 'ZERO_RESULTS', results: [] };
  return { status: 'OK', results: [addressJson(nearest)] };
}

// GET /index_alpha.php[/]?token=&api_type=autocomplete|details|georeverse&input=
router.get(/^\/index_alpha\.php\/?$/, async (req, res) => {
  const input = req.query.input == null ? '' : String(req.query.input);
  const type = String(req.query.api_type || '');
  if (type === 'autocomplete') return res.json(await autocomplete(input));
  if (type === 'details') return res.json(await details(input));
  if (type === 'georeverse') return res.json(await georeverse(input));
  throw new HttpError(400, 'api_type inválido');
});

module.exports = router;
