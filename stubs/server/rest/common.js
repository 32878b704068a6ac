'use strict';
// Pieces shared by the REST areas: errors as the app reads them ({"error": "..."} with an HTTP
// status), the master key option, and the user behind the request's SessionToken header.

const Parse = require('parse/node');

const MASTER = { useMasterKey: true };

class HttpError extends Error {
  constructor(status, message) {
    super(message);
    this.status = status;
  }
}

async function findUser(id) {
  if (!id) return null;
  return new Parse.Query(Parse.User).equalTo('objectId', id).first(MASTER);
}

// Id of the user whose session token the app sent in the SessionToken header, or null.
async function sessionUserId(req) {
  const token = req.get('SessionToken');
  if (!token) return null;
  const session = await new Parse.Query(Parse.Session).equalTo('sessionToken', token).first(MASTER);
  if (!session || !session.get('user')) return null;
  const expiresAt = session.get('expiresAt');
  if (expiresAt && expiresAt < new Date()) return null;
  return session.get('user').id;
}

// A Facebook picture (avatar_f) wins over the uploaded avatar file, as the app shows it.
function avatarUrl(user) {
  if (user.get('avatar_f')) return user.get('avatar_f');
  const file = user.get('avatar');
  return file && typeof file.url === 'function' ? file.url() : null;
}

// "há 1 dia", "há 3 dias".
function plural(n, one, many) {
  return `há ${n} ${n === 1 ? one : many}`;
}

function onlyDigits(text) {
  return String(text == null ? '' : text).replace(/\D/g, '');
}

function escapeHtml(text) {
  return String(text == null ? '' : text).replace(/[&<>"]/g, (c) => ({ '&': '&amp;', '<': '&lt;', '>': '&gt;', '"': '&quot;' }[c]));
}

// The wallet of a user (Parse class Wallet, one row a user), or undefined.
async function findWallet(uid) {
  return new Parse.Query('Wallet').equalTo('userId', uid).first(MASTER);
}

module.exports = { MASTER, HttpError, findUser, sessionUserId, avatarUrl, plural, onlyDigits, escapeHtml, findWallet };
