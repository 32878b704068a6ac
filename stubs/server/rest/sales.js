'use strict';
// Selling online and after the sale, the same paths on every store / storefront / market /
// carrinho / cart / wallet-api / labels host the app names:
//   GET  /api/wallet/{uid}/purchases/buyer|seller -> {data: [Purchase]} (newest first)
//   GET  /payments/api/wallet/{uid}/purchases/buyer|seller -> the same, on the debug server that
//        MeuObmeza reads (its literal IP is the wallet_debug_server setting); it sends no session
//   POST /api/purchase/{id}/accept/ok | accept/not -> the seller accepts (WAITING_SHIPPING, with
//        a Correios tracking code when shipped) or refuses (CANCELLED, the buyer is paid back)
//   GET  /v3/labels?type=etiqueta&purchaseId={id} -> the shipping label (PDF); the first download
//        hands the parcel over to the Correios (WAITING_DELIVERY)
//   GET  /payments/tracking/{code} -> the tracking page of a parcel (HTML)
//   POST /api/shipping/tracking/{id}/received/pin -> the buyer caught the item in person: a new
//        4-digit code {code}, with the place (latitude, longitude)
//   POST /api/shipping/tracking/{id}/received/ok {code} -> the code matches: DONE, and the
//        seller's balance gets amountForSeller
//   POST /api/shipping/tracking/{id}/received/bad {reason} -> the buyer refuses it: REFUNDED
//   GET  /api/wallet/{uid}/meta -> {amount}; GET /api/wallet/{uid}/events/all -> {data, info}
//   POST /api/wallet/{uid}/banks -> {objectId}; POST /api/wallet/{uid}/checkout -> a withdrawal
// and, until rest/wallet.js (step 13) is on main, the seller's side of the wallet:
//   GET  /api/wallet/{uid} -> the UserWallet JSON (status GOT_SELLER once registered); 404 = none
//   POST /api/wallet/{uid} -> the seller's form of ShippingInfo
// Only a purchase the card processor approved (WAITING_SELLER_ACCEPT) can be accepted; the
// processor's stand-in never approves, so only test code makes a purchase paid.
//
// Parse classes: Purchase (RULES.md, plus handOverLatitude/handOverLongitude), Wallet (userId,
// the seller's form, status, amount = the seller's balance), Bank {walletUserId, fullname, cpf,
// bankCode, bankName, type, accountNumber, accountCheckNumber, agencyNumber, agencyCheckNumber},
// Checkout {walletUserId, bankId, amount}.

const crypto = require('crypto');
const express = require('express');
const Parse = require('parse/node');
const { MASTER, HttpError, sessionUserId, onlyDigits, escapeHtml, findWallet } = require('./common');
const { purchasesJson, timeAgo, money } = require('./purchaseJson');

const router = express.Router();

// MyEventsActivity lets a withdrawal start only with a balance above R$ 3,00.
const WITHDRAW_MIN_AMOUNT = 3;
const REASON_MAX_LENGTH = 255;
const BANK_FIELDS = ['fullname', 'cpf', 'bankCode', 'bankName', 'type', 'accountNumber',
  'accountCheckNumber', 'agencyNumber', 'agencyCheckNumber'];

function round2(value) {
  return Math.round(value * 100) / 100;
}

async function requireUser(req, uid) {
  const me = await sessionUserId(req);
  if (!me) throw new HttpError(401, 'Sessão inválida');
  if (uid && me !== uid) throw new HttpError(403, 'Acesso negado');
  return me;
}

async function findPurchase(id) {
  const purchase = await new Parse.Query('Purchase').equalTo('objectId', id).first(MASTER);
  if (!purchase) throw new HttpError(404, 'Compra não encontrada');
  return purchase;
}

function requireStatus(purchase, ...statuses) {
  if (!statuses.includes(purchase.get('status'))) {
    throw new HttpError(409, `Compra em estado ${purchase.get('status')}`);
  }
}

async function listPurchases(uid, side) {
  if (side !== 'buyer' && side !== 'seller') throw new HttpError(404, 'Recurso não encontrado');
  const rows = await new Parse.Query('Purchase').equalTo(side === 'buyer' ? 'buyerId' : 'sellerId', uid)
    .descending('createdAt').limit(1000).find(MASTER);
  return { data: await purchasesJson(rows) };
}

router.get('/api/wallet/:uid/purchases/:side', async (req, res) => {
  await requireUser(req, req.params.uid);
  res.json(await listPurchases(req.params.uid, req.params.side));
});

router.get('/payments/api/wallet/:uid/purchases/:side', async (req, res) => {
  res.json(await listPurchases(req.params.uid, req.params.side));
});

// ---- the seller accepts or refuses a paid purchase

// Correios object code: 2 letters, 8 digits, the check digit (weights 8 6 4 2 3 5 9 7, mod 11), "BR".
function trackingCode() {
  const digits = String(crypto.randomInt(0, 100000000)).padStart(8, '0');
  const weights = [8, 6, 4, 2, 3, 5, 9, 7];
  const rest = weights.reduce((sum, w, i) => sum + w * Number(digits[i]), 0) % 11;
  const check = rest === 0 ? 5 : rest === 1 ? 0 : 11 - rest;
  return `PM${digits}${check}BR`;
}

async function sellerDecision(req, accept) {
  const purchase = await findPurchase(req.params.id);
  await requireUser(req, purchase.get('sellerId'));
  requireStatus(purchase, 'WAITING_SELLER_ACCEPT');
  purchase.set('status', accept ? 'WAITING_SHIPPING' : 'CANCELLED');
  if (accept && purchase.get('useDelivery') === true) purchase.set('trackingCode', trackingCode());
  await purchase.save(null, MASTER);
  return { objectId: purchase.id, status: purchase.get('status') };
}

router.post('/api/purchase/:id/accept/ok', async (req, res) => {
  res.json(await sellerDecision(req, true));
});

router.post('/api/purchase/:id/accept/not', async (req, res) => {
  res.json(await sellerDecision(req, false));
});

// ---- the shipping label (PDF) and the tracking page

function pdfText(text) {
  return String(text == null ? '' : text).replace(/[\\()]/g, (c) => '\\' + c).replace(/[^\x20-\xff]/g, '?');
}

// A one-page A6 PDF with the lines in Helvetica (WinAnsi, so Portuguese accents show).
function labelPdf(lines) {
  const text = lines.map((l, i) => (i === 0 ? '/F1 13 Tf' : i === 1 ? '/F1 10 Tf' : '') + ` (${pdfText(l)}) Tj T*`).join('\n');
  const stream = `BT 24 390 Td 15 TL\n${text}\nET`;
  const objects = [
    '<< /Type /Catalog /Pages 2 0 R >>',
    '<< /Type /Pages /Kids [3 0 R] /Count 1 >>',
    '<< /Type /Page /Parent 2 0 R /MediaBox [0 0 298 420] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>',
    '<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>',
    `<< /Length ${Buffer.byteLength(stream, 'latin1')} >>\nstream\n${stream}\nendstream`,
  ];
  let pdf = '%PDF-1.4\n';
  const offsets = [];
  objects.forEach((body, i) => {
    offsets.push(Buffer.byteLength(pdf, 'latin1'));
    pdf += `${i + 1} 0 obj\n${body}\nendobj\n`;
  });
  const xref = Buffer.byteLength(pdf, 'latin1');
  pdf += `xref\n0 ${objects.length + 1}\n0000000000 65535 f \n`;
  pdf += offsets.map((o) => `${String(o).padStart(10, '0')} 00000 n \n`).join('');
  pdf += `trailer\n<< /Size ${objects.length + 1} /Root 1 0 R >>\nstartxref\n${xref}\n%%EOF\n`;
  return Buffer.from(pdf, 'latin1');
}

function cepText(cep) {
  const digits = onlyDigits(cep);
  return digits.length === 8 ? `${digits.slice(0, 5)}-${digits.slice(5)}` : digits;
}

function streetLine(street, number, complement) {
  return [street, number].filter(Boolean).join(', ') + (complement ? ` - ${complement}` : '');
}

router.get('/v3/labels', async (req, res) => {
  if (req.query.type !== 'etiqueta') throw new HttpError(400, 'Tipo de etiqueta inválido');
  const purchase = await findPurchase(String(req.query.purchaseId || ''));
  if (purchase.get('useDelivery') !== true) throw new HttpError(400, 'Compra sem envio pelos Correios');
  requireStatus(purchase, 'WAITING_SHIPPING', 'WAITING_DELIVERY');
  const to = purchase.get('address') || {};
  const from = (await findWallet(purchase.get('sellerId'))) || new Parse.Object('Wallet');
  const product = await new Parse.Query('Products').equalTo('objectId', purchase.get('productId')).first(MASTER);
  const lines = [
    'Etiqueta de envio - Correios',
    `Código de rastreio: ${purchase.get('trackingCode')}`,
    `Pedido: ${purchase.id}`,
    '',
    'DESTINATÁRIO',
    to.name || purchase.get('buyerName') || '',
    streetLine(to.street, to.streetNumber, to.complement),
    `CEP ${cepText(to.postalCode)}${to.city ? ` - ${to.city}` : ''}`,
    '',
    'REMETENTE',
    from.get('sellerName') || purchase.get('sellerName') || '',
    streetLine(from.get('street') || from.get('address'), from.get('streetNumber'), from.get('complement')),
    `CEP ${cepText(from.get('postalCode'))}${from.get('city') ? ` - ${from.get('city')}` : ''}${from.get('state') ? `/${from.get('state')}` : ''}`,
  ];
  if (product) {
    lines.push('', `${product.get('name') || ''}`,
      `${product.get('width') || 0} x ${product.get('height') || 0} x ${product.get('lenght') || 0} cm, ${product.get('weight') || 0} g`);
  }
  if (purchase.get('status') === 'WAITING_SHIPPING') {
    purchase.set('status', 'WAITING_DELIVERY');
    await purchase.save(null, MASTER);
  }
  res.type('application/pdf').set('Content-Disposition', `inline; filename="${purchase.id}.pdf"`).send(labelPdf(lines));
});

router.get('/payments/tracking/:code', async (req, res) => {
  const purchase = await new Parse.Query('Purchase').equalTo('trackingCode', req.params.code).first(MASTER);
  if (!purchase) throw new HttpError(404, 'Objeto não encontrado');
  const [row] = await purchasesJson([purchase]);
  res.type('html').send(`<!DOCTYPE html>
<html lang="pt-BR"><head><meta charset="utf-8"><title>Rastreamento ${escapeHtml(req.params.code)}</title></head><body>
<h1>Objeto ${escapeHtml(req.params.code)}</h1>
<p>${escapeHtml(row.statusName)}: ${escapeHtml(row.statusMessage)}</p>
<p>Destino: CEP ${escapeHtml(cepText(row.address && row.address.postalCode))}</p>
<p>Atualizado em ${purchase.updatedAt.toLocaleString('pt-BR', { timeZone: 'America/Sao_Paulo' })}</p>
</body></html>`);
});

// ---- hand-over in person: the buyer's code, its confirmation, or the refusal

async function buyersInHandsPurchase(req) {
  const purchase = await findPurchase(req.params.id);
  await requireUser(req, purchase.get('buyerId'));
  if (purchase.get('useDelivery') === true) throw new HttpError(400, 'Compra com envio pelos Correios');
  requireStatus(purchase, 'WAITING_SHIPPING');
  return purchase;
}

function coordinate(value, limit) {
  const n = Number(value);
  return value != null && value !== '' && Number.isFinite(n) && Math.abs(n) <= limit ? n : null;
}

router.post('/api/shipping/tracking/:id/received/pin', async (req, res) => {
  const purchase = await buyersInHandsPurchase(req);
  const code = String(crypto.randomInt(0, 10000)).padStart(4, '0');
  purchase.set('pin', code);
  const latitude = coordinate(req.body.latitude, 90);
  const longitude = coordinate(req.body.longitude, 180);
  // a null on a column Parse has not made yet fails, so the place is set only when known
  if (latitude !== null && longitude !== null) purchase.set({ handOverLatitude: latitude, handOverLongitude: longitude });
  await purchase.save(null, MASTER);
  res.json({ code });
});

router.post('/api/shipping/tracking/:id/received/ok', async (req, res) => {
  const purchase = await buyersInHandsPurchase(req);
  const code = String((req.body && req.body.code) || '');
  if (!/^\d{4}$/.test(code)) throw new HttpError(400, 'O código deve ter 4 dígitos');
  if (!purchase.get('pin') || code !== purchase.get('pin')) throw new HttpError(400, 'Código não confere');
  purchase.set('status', 'DONE');
  purchase.unset('pin');
  await purchase.save(null, MASTER);
  let wallet = await findWallet(purchase.get('sellerId'));
  if (!wallet) {
    wallet = new Parse.Object('Wallet');
    wallet.setACL(new Parse.ACL());
    wallet.set('userId', purchase.get('sellerId'));
    wallet.set('amount', 0);
    await wallet.save(null, MASTER);
  }
  wallet.increment('amount', Number(purchase.get('amountForSeller')) || 0);
  await wallet.save(null, MASTER);
  res.json({ objectId: purchase.id, status: 'DONE' });
});

router.post('/api/shipping/tracking/:id/received/bad', async (req, res) => {
  const purchase = await buyersInHandsPurchase(req);
  const reason = String((req.body && req.body.reason) || '').trim();
  if (!reason) throw new HttpError(400, 'Informe o motivo');
  if (reason.length > REASON_MAX_LENGTH) throw new HttpError(400, `O motivo deve ter no máximo ${REASON_MAX_LENGTH} caracteres`);
  purchase.set('status', 'REFUNDED');
  purchase.set('rejectionReason', reason);
  await purchase.save(null, MASTER);
  res.json({ objectId: purchase.id, status: 'REFUNDED' });
});

// ---- the seller's balance, its events, bank accounts and withdrawals

router.get('/api/wallet/:uid/meta', async (req, res) => {
  await requireUser(req, req.params.uid);
  const wallet = await findWallet(req.params.uid);
  res.json({ amount: wallet ? round2(Number(wallet.get('amount')) || 0) : 0 });
});

// Sales paid out (PURCHASE_SELLER), sales refunded to the buyer (REFUND) and withdrawals
// (CHECKOUT), newest first; info.user.taxDocumentNumber is the CPF withdrawals go to.
router.get('/api/wallet/:uid/events/all', async (req, res) => {
  const uid = req.params.uid;
  await requireUser(req, uid);
  const wallet = await findWallet(uid);
  if (!wallet) throw new HttpError(404, 'Carteira não encontrada');
  const sales = await new Parse.Query('Purchase').equalTo('sellerId', uid).containedIn('status', ['DONE', 'REFUNDED'])
    .limit(1000).find(MASTER);
  const salesJson = await purchasesJson(sales);
  const checkouts = await new Parse.Query('Checkout').equalTo('walletUserId', uid).limit(1000).find(MASTER);
  const now = new Date();
  const events = sales.map((s, i) => ({
    at: s.updatedAt,
    type: s.get('status') === 'DONE' ? 'PURCHASE_SELLER' : 'REFUND',
    purchase: salesJson[i],
    value: Number(s.get('amountForSeller')) || 0,
  })).concat(checkouts.map((c) => ({
    at: c.createdAt,
    type: 'CHECKOUT',
    checkout: { objectId: c.id, amount: money(c.get('amount')).replace('R$ ', '') },
    value: Number(c.get('amount')),
  })));
  events.sort((a, b) => b.at - a.at);
  res.json({
    data: events.map((e) => Object.assign({ timeAgo: timeAgo(e.at, now) }, e, { at: undefined })),
    info: { user: { taxDocumentNumber: wallet.get('taxDocumentNumber') || '' } },
  });
});

router.post('/api/wallet/:uid/banks', async (req, res) => {
  const uid = req.params.uid;
  await requireUser(req, uid);
  const wallet = await findWallet(uid);
  if (!wallet) throw new HttpError(404, 'Carteira não encontrada');
  const body = req.body || {};
  if (!String(body.fullname || '').trim().includes(' ')) throw new HttpError(400, 'Nome do titular inválido');
  if (!/^\d{2,3}$/.test(String(body.bankCode || ''))) throw new HttpError(400, 'Banco inválido');
  if (!/^\d+$/.test(String(body.agencyNumber || '')) || !/^\d+$/.test(String(body.accountNumber || ''))) {
    throw new HttpError(400, 'Agência e conta devem ter só números');
  }
  if (!['CHECKING', 'SAVING'].includes(body.type)) throw new HttpError(400, 'Tipo de conta inválido');
  if (onlyDigits(body.cpf) !== wallet.get('taxDocumentNumber')) throw new HttpError(400, 'O CPF deve ser o da sua conta');
  const bank = new Parse.Object('Bank');
  bank.setACL(new Parse.ACL());
  bank.set('walletUserId', uid);
  for (const field of BANK_FIELDS) bank.set(field, body[field] == null ? null : String(body[field]).trim());
  await bank.save(null, MASTER);
  res.json({ objectId: bank.id });
});

// Body Saque {bank: {objectId}, amount}: more than the minimum, at most the balance.
router.post('/api/wallet/:uid/checkout', async (req, res) => {
  const uid = req.params.uid;
  await requireUser(req, uid);
  const body = req.body || {};
  const bank = await new Parse.Query('Bank').equalTo('objectId', String((body.bank && body.bank.objectId) || ''))
    .equalTo('walletUserId', uid).first(MASTER);
  if (!bank) throw new HttpError(400, 'Conta bancária não encontrada');
  const amount = round2(Number(body.amount));
  if (!(amount > WITHDRAW_MIN_AMOUNT)) throw new HttpError(400, `O saque deve ser maior que ${money(WITHDRAW_MIN_AMOUNT)}`);
  const wallet = await findWallet(uid);
  if (!wallet || round2(Number(wallet.get('amount')) || 0) < amount) throw new HttpError(400, 'Saldo insuficiente');
  wallet.increment('amount', -amount);
  await wallet.save(null, MASTER);
  const checkout = new Parse.Object('Checkout');
  checkout.setACL(new Parse.ACL());
  checkout.set('walletUserId', uid);
  checkout.set('bankId', bank.id);
  checkout.set('amount', amount);
  await checkout.save(null, MASTER);
  res.json({ objectId: checkout.id, amount });
});

module.exports = router;
