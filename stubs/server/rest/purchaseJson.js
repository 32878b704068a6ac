'use strict';
// Parse class Purchase (RULES.md: buyerId, sellerId, productId, amount, status, useDelivery,
// useBoleto, boletoLink, address, installments, cardId, sellerFee, globalFee, amountForSeller,
// buyerName, sellerName, trackingCode, pin, rejectionReason) -> the purchase JSON the app reads
// with Gson (models/api/Purchase):
//   {objectId, status, statusName, statusColor, statusMessage, amount, productId, buyerId,
//    product: api.Product, buyer: {userId, name}, seller: {userId, name}, boletoLink, useBoleto,
//    tracking: {tracking}, timeAgo, address: api.Address, createdAt, sellerFee, installments,
//    amountForSeller, globalFee, globalFeeText, sellerFeeText, useDelivery}
// status is a PurchaseStatus constant name; its label, message and colour are the enum's own.

const Parse = require('parse/node');
const { MASTER, plural } = require('./common');
const { productsJson } = require('./productJson');

// PurchaseStatus: label (statusValue), message and the colour of its colour resource.
const STATUSES = {
  NOT_CREATED: ['Falha', 'Falha na compra', '#F0506E'],
  CREATED: ['Pendente', 'Compra iniciada', '#388E3C'],
  WAITING_PAYMENT: ['Pendente', 'A venda está em análise', '#E91E63'],
  WAITING_PAYMENT_TO_SETTLE: ['Pendente', 'Já já você pode sacar seu dinheiro', '#E91E63'],
  NOT_PAID: ['Não paga', 'Houve um problema com o pagamento', '#CC0000'],
  CANCELLED: ['Cancelado', 'Aconteceu algo e a compra foi cancelada', '#CC0000'],
  REFUNDED: ['Devolvido', 'Opa, o dinheiro está de volta', '#CC0000'],
  WAITING_SELLER_ACCEPT: ['Pendente', 'Esperando o vendedor aceitar', '#669900'],
  WAITING_SHIPPING: ['Pendente', 'Esperando o vendedor postar', '#669900'],
  WAITING_DELIVERY: ['No caminho', 'Aguardando a entrega dos Correios', '#669900'],
  DELIVERED: ['Finalizada', 'Seu produto foi entregue com sucesso', '#669900'],
  DELIVERY_FAILED: ['Falha na entrega', 'Aconteceu algo na hora da entrega', '#669900'],
  RECEIVED_OK: ['Finalizada', 'Seu produto foi entregue com sucesso', '#669900'],
  RECEIVED_NOT_OK: ['Falha na entrega', 'Aconteceu algo na hora da entrega', '#CC0000'],
  DONE: ['Finalizada', 'Seu produto foi entregue com sucesso', '#669900'],
};

function money(value) {
  return 'R$ ' + Number(value || 0).toFixed(2).replace('.', ',');
}

// "agora", "há 5 minutos", "há 2 horas", "há 3 dias".
function timeAgo(date, now) {
  const minutes = Math.floor(Math.max(0, (now - date) / 1000) / 60);
  if (minutes < 1) return 'agora';
  if (minutes < 60) return plural(minutes, 'minuto', 'minutos');
  const hours = Math.floor(minutes / 60);
  if (hours < 24) return plural(hours, 'hora', 'horas');
  return plural(Math.floor(hours / 24), 'dia', 'dias');
}

// api.Product: the shared product JSON plus its main picture ("image").
async function productsById(ids) {
  const unique = [...new Set(ids.filter(Boolean))];
  if (unique.length === 0) return new Map();
  const rows = await new Parse.Query('Products').containedIn('objectId', unique).include('user').limit(1000).find(MASTER);
  const json = await productsJson(rows, { language: 'pt' });
  const byId = new Map();
  json.forEach((p) => byId.set(p.objectId, Object.assign(p, { image: p.product_images[0] || null })));
  return byId;
}

function purchaseJson(row, product, now) {
  const status = row.get('status');
  const [statusName, statusMessage, statusColor] = STATUSES[status] || [null, null, null];
  const sellerFee = row.get('sellerFee');
  const globalFee = row.get('globalFee');
  return {
    objectId: row.id,
    status,
    statusName,
    statusColor,
    statusMessage,
    amount: row.get('amount') ?? null,
    productId: row.get('productId'),
    buyerId: row.get('buyerId'),
    product: product || null,
    buyer: { userId: row.get('buyerId'), name: row.get('buyerName') || '' },
    seller: { userId: row.get('sellerId'), name: row.get('sellerName') || '' },
    boletoLink: row.get('boletoLink') || null,
    useBoleto: row.get('useBoleto') === true,
    tracking: row.get('trackingCode') ? { tracking: row.get('trackingCode') } : null,
    timeAgo: timeAgo(row.createdAt, now),
    address: row.get('address') || null,
    createdAt: row.createdAt.toISOString(),
    sellerFee: sellerFee == null ? null : Math.round(sellerFee),
    installments: row.get('installments') ?? null,
    amountForSeller: row.get('amountForSeller') ?? null,
    globalFee: Math.round(globalFee || 0),
    globalFeeText: `Taxa fixa: ${money(globalFee)}`,
    sellerFeeText: sellerFee == null ? null : `Taxa de venda: ${Math.round(sellerFee)}%`,
    useDelivery: row.get('useDelivery') === true,
  };
}

// The JSON of Purchase rows, in their order, each with its product.
async function purchasesJson(rows) {
  const products = await productsById(rows.map((r) => r.get('productId')));
  const now = new Date();
  return rows.map((r) => purchaseJson(r, products.get(r.get('productId')), now));
}

module.exports = { purchasesJson, timeAgo, money, STATUSES };
