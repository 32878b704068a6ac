'use strict';
// The buyer's cart, the same paths on every cart / checkout / payments host the app names:
//   GET  /v1/api/product/{pid}/installments -> {installments: [{installments, text}]}
//   GET  /api/shipping/address/{cep}        -> api.Address {postalCode, street, city}; 404 {error}
//   POST /api/purchase                      -> a Purchase row (card or bank slip); 400 {error}
//   GET  /api/purchase/{id}/boleto          -> the bank slip page (HTML) of a bank slip purchase
//   POST /api/recovery/abandon              -> records where a buyer left the checkout
// (The buyer-seller conversation lookup after a purchase is chat.js's.)
//
// Settings (Parse Config, set at start by index.js when absent):
//   installmentsMax       most installments a card purchase may be split into
//   installmentMinValue   smallest installment in R$ (no interest: price / n, to the cent)
//   boletoOpenLimit       unpaid bank slips a buyer may have at once
//   boletoDueDays         days until a bank slip is due
// Parse class Purchase: the fields RULES.md shares with the selling side (status WAITING_PAYMENT
// at creation). Parse class CepAddresses: the Correios address table (seed.json). Parse class
// CartAbandons {userId, productId, step, stepName}.
//
// The card processor and the bank behind the slips are outside billing services: their stand-in
// (chargeCard, boletoBarcode) never approves a charge, so every purchase stays WAITING_PAYMENT.

const crypto = require('crypto');
const express = require('express');
const Parse = require('parse/node');
const { MASTER, HttpError, findUser, escapeHtml } = require('./common');
const { findWallet, requireOwner, onlyDigits } = require('./wallet');
const { setting, sellerProfit } = require('./posting');

const router = express.Router();

const STATUS_FOR_SALE = 1;
const BANK_CODE = '999';

function money(value) {
  return value.toFixed(2).replace('.', ',').replace(/\B(?=(\d{3})+(?!\d))/g, '.');
}

async function findProduct(pid) {
  return new Parse.Query('Products').equalTo('objectId', pid).include('user').first(MASTER);
}

// The installment counts a price allows: 1..installmentsMax, each installment at least
// installmentMinValue (a single installment always).
async function installmentsFor(price) {
  const max = await setting('installmentsMax');
  const minValue = await setting('installmentMinValue');
  const options = [];
  for (let n = 1; n <= max && (n === 1 || price / n >= minValue); n++) {
    const value = Math.round((price / n) * 100) / 100;
    options.push({ installments: n, text: `${n}x de R$ ${money(value)} sem juros` });
  }
  return options;
}

router.get('/v1/api/product/:pid/installments', async (req, res) => {
  const product = await findProduct(req.params.pid);
  if (!product) throw new HttpError(404, 'Produto não encontrado');
  res.json({ installments: await installmentsFor(Number(product.get('price'))) });
});

router.get('/api/shipping/address/:cep', async (req, res) => {
  const cep = onlyDigits(req.params.cep);
  if (cep.length !== 8) throw new HttpError(400, 'O CEP deve conter 8 dígitos.');
  const row = await new Parse.Query('CepAddresses').equalTo('cep', cep).first(MASTER);
  if (!row) throw new HttpError(404, 'CEP não encontrado.');
  res.json({ postalCode: cep, street: row.get('street'), city: row.get('city') });
});

// Stand-in of the card processor: it takes the charge of the card's token for analysis and never
// approves it; the purchase's status is its answer.
// eslint-disable-next-line no-unused-vars
function chargeCard(card, amount, installments) {
  return 'WAITING_PAYMENT';
}

function mod10(digits) {
  let sum = 0;
  for (let i = 0; i < digits.length; i++) {
    const product = Number(digits[digits.length - 1 - i]) * (i % 2 === 0 ? 2 : 1);
    sum += Math.floor(product / 10) + (product % 10);
  }
  return (10 - (sum % 10)) % 10;
}

function mod11(digits) {
  let sum = 0;
  for (let i = 0; i < digits.length; i++) sum += Number(digits[digits.length - 1 - i]) * (2 + (i % 8));
  const digit = 11 - (sum % 11);
  return digit === 0 || digit >= 10 ? 1 : digit;
}

// FEBRABAN bar code (44 digits) and its typed line (47 digits) for an amount due on a date;
// the free field is the slip's number, made from the purchase id.
function boletoBarcode(purchaseId, amount, due) {
  const days = Math.round((Date.UTC(due.getFullYear(), due.getMonth(), due.getDate()) - Date.UTC(1997, 9, 7)) / 86400000);
  const factor = String(days > 9999 ? ((days - 1000) % 9000) + 1000 : days).padStart(4, '0');
  const value = String(Math.round(amount * 100)).padStart(10, '0');
  const free = (BigInt('0x' + crypto.createHash('sha256').update(purchaseId).digest('hex')) % 10n ** 25n).toString().padStart(25, '0');
  const withoutDv = BANK_CODE + '9' + factor + value + free;
  const barcode = withoutDv.slice(0, 4) + mod11(withoutDv) + withoutDv.slice(4);
  const field1 = barcode.slice(0, 4) + barcode.slice(19, 24);
  const field2 = barcode.slice(24, 34);
  const field3 = barcode.slice(34, 44);
  const typed = `${field1.slice(0, 5)}.${field1.slice(5)}${mod10(field1)} ${field2.slice(0, 5)}.${field2.slice(5)}${mod10(field2)} `
    + `${field3.slice(0, 5)}.${field3.slice(5)}${mod10(field3)} ${barcode[4]} ${barcode.slice(5, 19)}`;
  return { barcode, typed };
}

function boletoLink(req, purchaseId) {
  return `https://${req.get('Host') || 'cart.shop.example'}/api/purchase/${purchaseId}/boleto`;
}

function validAddress(address) {
  return Boolean(address && String(address.street || '').trim() && onlyDigits(address.postalCode).length === 8
    && String(address.streetNumber || '').trim());
}

// Body api.Purchase {buyer{name}, seller{userId,name}, productId, amount, buyerId, address,
// useDelivery, and cardId, cvc, installments (card) or useBoleto: true (bank slip)}.
router.post('/api/purchase', async (req, res) => {
  const body = req.body || {};
  const buyerId = String(body.buyerId || '');
  await requireOwner(req, buyerId);
  const product = await findProduct(String(body.productId || ''));
  if (!product) throw new HttpError(404, 'Produto não encontrado');
  if (product.get('status') !== STATUS_FOR_SALE) throw new HttpError(400, 'Este produto não está mais à venda');
  const sellerId = product.get('user_id') || (product.get('user') && product.get('user').id);
  if (sellerId === buyerId) throw new HttpError(400, 'Você não pode comprar o seu próprio produto');
  const price = Number(product.get('price'));
  if (Number(body.amount) !== price) throw new HttpError(400, 'O valor da compra não confere com o preço do produto');
  const useDelivery = body.useDelivery === true;
  if (useDelivery && product.get('shipment') !== true) throw new HttpError(400, 'Este produto não é enviado pelos Correios');
  if (!useDelivery && product.get('paymentWithoutShipment') !== true) throw new HttpError(400, 'Este produto não é entregue em mãos');
  if (useDelivery && !validAddress(body.address)) throw new HttpError(400, 'Endereço de entrega incompleto');
  if (!(await findWallet(buyerId))) throw new HttpError(400, 'Carteira do comprador não encontrada');

  const useBoleto = body.useBoleto === true;
  const purchase = new Parse.Object('Purchase');
  let installments = 1;
  if (useBoleto) {
    const open = await new Parse.Query('Purchase').equalTo('buyerId', buyerId).equalTo('useBoleto', true)
      .equalTo('status', 'WAITING_PAYMENT').count(MASTER);
    if (open >= await setting('boletoOpenLimit')) throw new HttpError(400, 'Limite de boletos em aberto alcançado');
    purchase.set('status', 'WAITING_PAYMENT');
  } else {
    const card = await new Parse.Query('Card').equalTo('objectId', String(body.cardId || '')).equalTo('walletUserId', buyerId).first(MASTER);
    if (!card) throw new HttpError(400, 'Cartão não encontrado');
    const cvcLength = card.get('operator') === 'amex' ? 4 : 3;
    if (!new RegExp(`^\\d{${cvcLength}}$`).test(String(body.cvc || ''))) throw new HttpError(400, 'Código de segurança inválido');
    if (body.installments != null) installments = Number(body.installments);
    if (!(await installmentsFor(price)).some((o) => o.installments === installments)) throw new HttpError(400, 'Número de parcelas inválido');
    purchase.set('cardId', card.id);
    purchase.set('status', chargeCard(card, price, installments));
  }
  const buyer = await findUser(buyerId);
  const seller = product.get('user');
  purchase.setACL(new Parse.ACL());
  purchase.set('buyerId', buyerId);
  purchase.set('sellerId', sellerId);
  purchase.set('productId', product.id);
  purchase.set('amount', price);
  purchase.set('useDelivery', useDelivery);
  purchase.set('useBoleto', useBoleto);
  if (useDelivery) {
    const a = body.address;
    purchase.set('address', { name: a.name || '', street: a.street, streetNumber: a.streetNumber, complement: a.complement || '', postalCode: onlyDigits(a.postalCode), city: a.city || null });
  }
  purchase.set('installments', installments);
  purchase.set('sellerFee', await setting('sellerFeePercent'));
  purchase.set('globalFee', await setting('sellerFeeFixed'));
  purchase.set('amountForSeller', await sellerProfit(price));
  purchase.set('buyerName', (buyer && buyer.get('username_public')) || (body.buyer && body.buyer.name) || '');
  purchase.set('sellerName', (seller && seller.get('username_public')) || '');
  await purchase.save(null, MASTER);
  if (useBoleto) {
    purchase.set('boletoLink', boletoLink(req, purchase.id));
    await purchase.save(null, MASTER);
  }
  res.json({ objectId: purchase.id, status: purchase.get('status'), amount: price, installments, useBoleto, boletoLink: purchase.get('boletoLink') || null });
});

// The bank slip page: beneficiary, payer, amount, due date, the typed line (the longest nowrap
// cell, which the app's script copies) and the bar code digits.
router.get('/api/purchase/:id/boleto', async (req, res) => {
  const purchase = await new Parse.Query('Purchase').equalTo('objectId', req.params.id).equalTo('useBoleto', true).first(MASTER);
  if (!purchase) throw new HttpError(404, 'Boleto não encontrado');
  const due = new Date(purchase.createdAt.getTime() + (await setting('boletoDueDays')) * 86400000);
  const { barcode, typed } = boletoBarcode(purchase.id, purchase.get('amount'), due);
  const dueText = due.toLocaleDateString('pt-BR', { timeZone: 'America/Sao_Paulo' });
  res.type('html').send(`<!DOCTYPE html>
<html lang="pt-BR"><head><meta charset="utf-8"><title>Boleto bancário</title></head><body>
<table border="1" cellspacing="0" cellpadding="4">
<tr><td>${BANK_CODE}-9</td><td nowrap>${typed}</td></tr>
<tr><td>Beneficiário</td><td>${escapeHtml(purchase.get('sellerName'))} (Obmeza)</td></tr>
<tr><td>Pagador</td><td>${escapeHtml(purchase.get('buyerName'))}</td></tr>
<tr><td>Vencimento</td><td nowrap>${dueText}</td></tr>
<tr><td>Valor do documento</td><td nowrap>R$ ${money(purchase.get('amount'))}</td></tr>
<tr><td>Nosso número</td><td nowrap>${purchase.id}</td></tr>
<tr><td>Código de barras</td><td>${barcode}</td></tr>
</table></body></html>`);
});

// Body {step, stepName, userId, productId}.
router.post('/api/recovery/abandon', async (req, res) => {
  const body = req.body || {};
  if (!body.userId || !body.productId) throw new HttpError(400, 'Usuário e produto são obrigatórios');
  const row = new Parse.Object('CartAbandons');
  row.setACL(new Parse.ACL());
  row.set('userId', String(body.userId));
  row.set('productId', String(body.productId));
  row.set('step', Number(body.step) || 0);
  row.set('stepName', body.stepName == null ? null : String(body.stepName));
  await row.save(null, MASTER);
  res.json({ objectId: row.id });
});

module.exports = router;
