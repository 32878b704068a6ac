'use strict';
// One process for every backend the app talks to:
//  - the real parse-server on http://127.0.0.1:1337/parse (PostgreSQL + PostGIS, files on disk);
//  - the stand-in of the app's own REST API (rest/) on ports 80 and 8080 (HTTP) and 443 (HTTPS),
//    for every host of stubs/hosts, working on the same Parse data.
// Seed data (seed.json) and the Parse Config defaults are loaded at start.

const fs = require('fs');
const http = require('http');
const https = require('https');
const path = require('path');
const express = require('express');
const { Client } = require('pg');

const ROOT = path.resolve(__dirname, '..', '..');
const TARGET = path.join(ROOT, 'target');
// parse-server opens its log files when loaded: keep them under target/ too.
process.env.PARSE_SERVER_LOGS_FOLDER = process.env.PARSE_SERVER_LOGS_FOLDER || path.join(TARGET, 'parse-logs');

const { ParseServer, FileSystemAdapter } = require('parse-server');
const Parse = require('parse/node');
const FileMailAdapter = require('./mail');
const { ensureCertificate } = require('./tls');
const { loadSeed, ensureConfig } = require('./seed');
const createRestApp = require('./rest/app');

const HOST = '127.0.0.1';
const PARSE_PORT = 1337;

const APP_ID = 'obmeza';
const CLIENT_KEY = 'obmeza-client';
const MASTER_KEY = process.env.OBMEZA_MASTER_KEY || 'obmeza-master-local';
const DATABASE_URI = process.env.OBMEZA_DATABASE_URI || 'postgres://obmeza:obmeza@127.0.0.1:5433/obmeza';
const FILES_DIR = process.env.OBMEZA_FILES_DIR || path.join(TARGET, 'parse-files');
const MAIL_FILE = process.env.OBMEZA_MAIL_FILE || path.join(TARGET, 'mails.jsonl');
const SERVER_URL = `http://${HOST}:${PARSE_PORT}/parse`;
const PUBLIC_SERVER_URL = process.env.OBMEZA_PUBLIC_SERVER_URL || SERVER_URL;

// The bundled FileSystemAdapter keeps files under ./files of the working directory; this one
// keeps them in FILES_DIR (set before the base constructor, which creates the directory).
function DiskFilesAdapter(dir) {
  this._dir = dir;
  FileSystemAdapter.call(this);
}
DiskFilesAdapter.prototype = Object.create(FileSystemAdapter.prototype);
DiskFilesAdapter.prototype.constructor = DiskFilesAdapter;
DiskFilesAdapter.prototype._getApplicationDir = function () {
  return this._dir;
};

function listen(server, port) {
  return new Promise((resolve, reject) => {
    server.once('error', reject);
    server.listen(port, HOST, () => resolve(server));
  });
}

// parse-server does not create PostGIS itself; run.sh does it as the superuser. This covers a
// database whose role may create it, and says so plainly when it is missing.
async function ensurePostgis() {
  const client = new Client({ connectionString: DATABASE_URI });
  await client.connect();
  try {
    await client.query('CREATE EXTENSION IF NOT EXISTS postgis');
  } catch (e) {
    console.warn('PostGIS is not installed in the database and cannot be created here: ' + e.message);
  } finally {
    await client.end();
  }
}

async function main() {
  await ensurePostgis();

  const parseServer = new ParseServer({
    appId: APP_ID,
    clientKey: CLIENT_KEY,
    masterKey: MASTER_KEY,
    databaseURI: DATABASE_URI,
    serverURL: SERVER_URL,
    publicServerURL: PUBLIC_SERVER_URL,
    appName: 'Obmeza',
    filesAdapter: new DiskFilesAdapter(FILES_DIR),
    emailAdapter: new FileMailAdapter(MAIL_FILE),
    allowClientClassCreation: true,
    enforcePrivateUsers: false,
    // Sign-up uploads the avatar before the user exists.
    fileUpload: { enableForPublic: true, enableForAnonymousUser: true, enableForAuthenticatedUser: true },
    // The app tells an unknown e-mail apart (ParseException.EMAIL_NOT_FOUND).
    passwordPolicy: { resetPasswordSuccessOnInvalidEmail: false },
  });
  await parseServer.start();
  const parseApp = express();
  // parse-server answers an unknown e-mail in requestPasswordReset with OBJECT_NOT_FOUND (101);
  // the Parse servers the app was written for answered EMAIL_NOT_FOUND (205), which it tells apart.
  parseApp.post('/parse/requestPasswordReset', (req, res, next) => {
    const json = res.json.bind(res);
    res.json = (body) => json(body && body.code === 101 ? { code: 205, error: 'No user found with that email.' } : body);
    next();
  });
  parseApp.use('/parse', parseServer.app);
  await listen(http.createServer(parseApp), PARSE_PORT);
  console.log(`parse-server on ${SERVER_URL}`);

  Parse.initialize(APP_ID, undefined, MASTER_KEY);
  Parse.serverURL = SERVER_URL;
  await loadSeed(path.join(__dirname, 'seed.json'));
  await ensureConfig({
    serverNewUploadAndroid: false,
    // Online payment and the fee rule of posting (rest/posting.js).
    onlinePaymentSellers: true,
    paymentWithoutShipping: true,
    onlinePaymentMinPrice: 20,
    onlinePaymentMaxPrice: 500,
    sellerFeePercent: 15,
    sellerFeeFixed: 0,
    // Buying (rest/cart.js): card installments and the bank slip limit.
    installmentsMax: 12,
    installmentMinValue: 10,
    boletoOpenLimit: 2,
    boletoDueDays: 3,
  });

  const restApp = createRestApp();
  const tls = ensureCertificate(TARGET, path.join(ROOT, 'stubs', 'hosts'));
  await listen(http.createServer(restApp), 80);
  await listen(http.createServer(restApp), 8080);
  await listen(https.createServer(tls, restApp), 443);
  console.log(`REST API on http://${HOST}:80, http://${HOST}:8080 and https://${HOST}:443`);
}

main().catch((e) => {
  console.error(e);
  process.exit(1);
});
