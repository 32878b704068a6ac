'use strict';
// Wallets and saved cards, the same paths on every cart / checkout / payments / wallet host the
// app names (cart.shop.example, cart.marketplace.example, cart-api.example, payments.example, ...):
//   GET  /api/wallet/{uid}            -> the UserWallet JSON with wallet.cards; 404 = no wallet yet
//   POST /api/wallet/{uid}?buyer=true -> a buyer's wallet (BuyerPay)
//   POST /api/wallet/{uid}            -> a seller's wallet (ShippingInfo)
//   POST /api/wallet/{uid}/cards      -> a card checked and stored by the card processor stand-in
// Only the user himself (SessionToken header of his session) reads or writes his wallet.
//
// Parse class Wallet {userId, the UserWallet fields below, status ("GOT_BUYER" for a buyer's
//   wallet, "GOT_SELLER" once the seller's form came, "DONE" as PostSuccessActivity reads it),
//   amount (the seller's balance)}.
// Parse class Card {walletUserId, lastDigits, operator, provider, token}: never the full number or CVC.

const crypto = require('crypto');
const express = require('express');
const Parse = require('parse/node');
const { MASTER, HttpError, sessionUserId, onlyDigits, findWallet } = require('./common');

const router = express.Router();

const WALLET_FIELDS = ['name', 'lastName', 'sellerName', 'email', 'taxDocumentNumber', 'birthDate',
  'phoneCountry', 'phoneArea', 'phoneNumber', 'country', 'state', 'city', 'district', 'street',
  'address', 'streetNumber', 'complement', 'postalCode'];

// The card processor behind the cart API is an outside billing service; its stand-in keeps a token
// in place of the card and never approves a charge.
const PROCESSOR = 'processador-local';

// CPF: 11 digits, not all the same, both check digits right (mod 11).
function isCpfValid(text) {
  const cpf = onlyDigits(text);
  if (cpf.length !== 11 || /^(\d)\1{10}$/.test(cpf)) return false;
  for (const length of [9, 10]) {
    let sum = 0;
    for (let i = 0; i < length; i++) sum += Number(cpf[i]) * (length + 1 - i);
    const digit = (sum * 10) % 11 % 10;
    if (digit !== Number(cpf[length])) return false;
  }
  return true;
}

// Luhn check of a card number.
function isLuhnValid(number) {
  let sum = 0;
  for (let i = 0; i < number.length; i++) {
    let digit = Number(number[number.length - 1 - i]);
    if (i % 2 === 1) {
      digit *= 2;
      if (digit > 9) digit -= 9;
    }
    sum += digit;
  }
  return number.length >= 13 && number.length <= 19 && sum % 10 === 0;
}

// The brand by the number's first digits, named as the app's Card.OPERATORS; null = not accepted.
function operatorOf(number) {
  const bin = Number(number.slice(0, 6));
  const prefix = (n) => Number(number.slice(0, n));
  if (/^(4011|4312|4389|4514|4576|5041|5066|5067|509|6277|6362|6363|650|6516|6550)/.test(number)) return 'elo';
  if (bin === 606282 || prefix(4) === 3841) return 'hipercard';
  if ([637095, 637568, 637599, 637609, 637612].includes(bin)) return 'hiper';
  if ([34, 37].includes(prefix(2))) return 'amex';
  if ((prefix(3) >= 300 && prefix(3) <= 305) || [36, 38].includes(prefix(2))) return 'diners';
  if ((prefix(2) >= 51 && prefix(2) <= 55) || (prefix(4) >= 2221 && prefix(4) <= 2720)) return 'mastercard';
  if (number[0] === '4') return 'visa';
  return null;
}

// The wallet's owner must be the user of the request's session.
async function requireOwner(req, uid) {
  const me = await sessionUserId(req);
  if (!me) throw new HttpError(401, 'Sessão inválida');
  if (me !== uid) throw new HttpError(403, 'Carteira de outro usuário');
}

function cardJson(card) {
  return {
    objectId: card.id,
    lastDigits: card.get('lastDigits'),
    operator: card.get('operator'),
    provider: card.get('provider'),
    token: card.get('token'),
    createdAt: card.createdAt.toISOString(),
  };
}

// UserWallet as the app reads it: the stored fields, status, and wallet.cards (oldest first).
async function walletJson(wallet) {
  const cards = await new Parse.Query('Card').equalTo('walletUserId', wallet.get('userId'))
    .ascending('createdAt').limit(1000).find(MASTER);
  const json = { objectId: wallet.id, userId: wallet.get('userId'), status: wallet.get('status') };
  for (const field of WALLET_FIELDS) {
    if (wallet.get(field) != null) json[field] = wallet.get(field);
  }
  json.wallet = { cards: cards.map(cardJson) };
  return json;
}

router.get('/api/wallet/:uid', async (req, res) => {
  await requireOwner(req, req.params.uid);
  const wallet = await findWallet(req.params.uid);
  if (!wallet) throw new HttpError(404, 'Carteira não encontrada');
  res.json(await walletJson(wallet));
});

router.post('/api/wallet/:uid', async (req, res) => {
  const uid = req.params.uid;
  await requireOwner(req, uid);
  const body = req.body || {};
  if (!isCpfValid(body.taxDocumentNumber)) throw new HttpError(400, 'CPF inválido');
  if (!body.email) throw new HttpError(400, 'E-mail obrigatório');
  const buyer = req.query.buyer === 'true';
  let wallet = await findWallet(uid);
  if (!wallet) {
    wallet = new Parse.Object('Wallet');
    wallet.setACL(new Parse.ACL());
    wallet.set('userId', uid);
    wallet.set('amount', 0);
    wallet.set('status', buyer ? 'GOT_BUYER' : 'GOT_SELLER');
  } else if (!buyer && wallet.get('status') === 'GOT_BUYER') {
    wallet.set('status', 'GOT_SELLER');
  }
  for (const field of WALLET_FIELDS) {
    if (body[field] != null && body[field] !== '') wallet.set(field, field === 'taxDocumentNumber' ? onlyDigits(body[field]) : String(body[field]));
  }
  await wallet.save(null, MASTER);
  res.json(await walletJson(wallet));
});

// Body CreditCard_ {number, fullname, cpf, expirationMonth, expirationYear, ...} -> api.Card.
router.post('/api/wallet/:uid/cards', async (req, res) => {
  const uid = req.params.uid;
  await requireOwner(req, uid);
  if (!(await findWallet(uid))) throw new HttpError(404, 'Carteira não encontrada');
  const body = req.body || {};
  const number = onlyDigits(body.number);
  const operator = operatorOf(number);
  if (!isLuhnValid(number)) throw new HttpError(400, 'Número do cartão inválido');
  if (!operator) throw new HttpError(400, 'Bandeira do cartão não aceita');
  const month = Number(body.expirationMonth);
  const year = Number(body.expirationYear);
  if (!Number.isInteger(month) || month < 1 || month > 12 || !/^\d{4}$/.test(String(body.expirationYear))) {
    throw new HttpError(400, 'Validade do cartão inválida');
  }
  const now = new Date();
  if (year < now.getFullYear() || (year === now.getFullYear() && month < now.getMonth() + 1)) {
    throw new HttpError(400, 'Cartão vencido');
  }
  if (!/^\S+(\s+\S+)+$/.test(String(body.fullname || '').trim())) throw new HttpError(400, 'Nome do titular inválido');
  if (!isCpfValid(body.cpf)) throw new HttpError(400, 'CPF do titular inválido');
  const card = new Parse.Object('Card');
  card.setACL(new Parse.ACL());
  card.set('walletUserId', uid);
  card.set('lastDigits', number.slice(-4));
  card.set('operator', operator);
  card.set('provider', PROCESSOR);
  card.set('token', crypto.randomBytes(16).toString('hex'));
  await card.save(null, MASTER);
  res.json(cardJson(card));
});

module.exports = router;
module.exports.findWallet = findWallet;
module.exports.requireOwner = requireOwner;
module.exports.onlyDigits = onlyDigits;
