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

module.exports = { MASTER, HttpError, findUser, sessionUserId };
