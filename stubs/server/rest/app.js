'use strict';
// The stand-in of the app's own REST API: one express app served on every port and for every
// host name; only the path selects the endpoint. Each area adds its routes from its own file.

const path = require('path');
const express = require('express');
const { HttpError } = require('./common');

const AREAS = ['./device', './account', './catalog', './listing', './posting', './chat', './profile', './places', './wallet', './cart', './nps', './help', './tracking', './product', './sales'];

// Bodies come as JSON (HttpURLConnection, loopj entities) or as form fields (loopj params).
function parseBody(req, res, next) {
  const raw = Buffer.isBuffer(req.body) ? req.body.toString('utf8') : '';
  const type = req.get('Content-Type') || '';
  req.rawBody = raw;
  req.rawBuffer = Buffer.isBuffer(req.body) ? req.body : Buffer.alloc(0);
  req.body = {};
  if (raw.trim() === '') return next();
  if (type.includes('application/x-www-form-urlencoded')) {
    req.body = Object.fromEntries(new URLSearchParams(raw));
  } else if (type.includes('json') || /^\s*[[{]/.test(raw)) {
    try {
      req.body = JSON.parse(raw);
    } catch (e) {
      return next(new HttpError(400, 'JSON inválido'));
    }
  }
  next();
}

function createApp() {
  const app = express();
  app.set('etag', false);
  app.use((req, res, next) => {
    res.on('finish', () => console.log(`${req.method} ${req.protocol}://${req.get('Host') || ''}${req.originalUrl} -> ${res.statusCode}`));
    next();
  });
  app.use(express.static(path.join(__dirname, '..', 'public')));
  app.use(express.raw({ type: () => true, limit: '20mb' }), parseBody);
  for (const area of AREAS) app.use(require(area));
  app.use((req, res) => {
    res.status(404).json({ error: 'Recurso não encontrado' });
  });
  // eslint-disable-next-line no-unused-vars
  app.use((err, req, res, next) => {
    const status = err.status || 500;
    if (status >= 500) console.error(err);
    res.status(status).json({ error: status >= 500 ? 'Erro interno do servidor' : err.message });
  });
  return app;
}

module.exports = createApp;
