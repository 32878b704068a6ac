'use strict';
// Chat: conversations about a product between a buyer (user_from, who starts it) and the seller
// (user_to), and their messages; the same paths on every chat host the app names (chat.*,
// chat-write.*:8080 under /chat/api, messaging.example).
//
// Parse class Conversations {product -> Products, user_from -> _User, user_to -> _User,
//   status_from, status_to (1 visible, 2 archived, 3 deleted; each side its own),
//   nr_messages, nr_msg_to_read_from, nr_msg_to_read_to (unread count of each side), lastMessageDate}
//   -- the class NotificationTabActivity and DialogPink query (product == X, include user_from/to);
//   readable by both participants.
// Parse class Messages {conversation -> Conversations, user_from, user_to -> _User, message,
//   localObjectId}.

const express = require('express');
const Parse = require('parse/node');
const { MASTER, HttpError, findUser, sessionUserId, avatarUrl, plural } = require('./common');
const { productJson: productRowJson } = require('./productJson');

const router = express.Router();

const STATUS_VISIBLE = 1;
const STATUS_DELETED = 3;

// Dates as ISO 8601, which Gson's default Date parsing reads (ISO8601Utils fallback).
function iso(date) {
  return date ? date.toISOString() : null;
}

// "agora", "há 5 minutos", "há 2 horas", "há 3 dias", "há 1 mês", "há 2 anos".
function timeAgo(date, now) {
  if (!date) return '';
  const seconds = Math.max(0, Math.floor(((now || new Date()) - date) / 1000));
  if (seconds < 60) return 'agora';
  const minutes = Math.floor(seconds / 60);
  if (minutes < 60) return plural(minutes, 'minuto', 'minutos');
  const hours = Math.floor(minutes / 60);
  if (hours < 24) return plural(hours, 'hora', 'horas');
  const days = Math.floor(hours / 24);
  if (days < 30) return plural(days, 'dia', 'dias');
  const months = Math.floor(days / 30);
  if (months < 12) return months === 1 ? 'há 1 mês' : `há ${months} meses`;
  return plural(Math.floor(days / 365), 'ano', 'anos');
}

// models.User / models.chat.User as the chat screens read them.
function userJson(user) {
  if (!user) return null;
  if (!user.isDataAvailable()) return { objectId: user.id };
  // A user without a picture gets the avatar endpoint's address, as the app's own screens build it
  // (ConversationsAdapter loads the avatar without a null check).
  return {
    objectId: user.id,
    public_username: user.get('username_public') || null,
    avatar: avatarUrl(user) || `http://api.marketplace.example/v1/api/user/${user.id}/avatar`,
  };
}

// models.Product as a conversation carries it: the shared Products row conversion (its extra keys
// are skipped by Gson), with the price whole, since models.Product keeps it as an Integer.
function productJson(product) {
  if (!product) return null;
  if (!product.isDataAvailable()) return { objectId: product.id, product_images: [] };
  const json = productRowJson(product, { user: product.get('user') ? { objectId: product.get('user').id } : null });
  if (json.price != null) json.price = Math.round(json.price);
  return json;
}

// Conversation as models.chat.Conversation reads it.
function conversationJson(c, now) {
  const last = c.get('lastMessageDate') || null;
  return {
    objectId: c.id,
    createdAt: iso(c.createdAt),
    updatedAt: iso(c.updatedAt),
    lastMessageDate: iso(last),
    nr_messages: c.get('nr_messages') || 0,
    nr_msg_to_read_from: c.get('nr_msg_to_read_from') || 0,
    nr_msg_to_read_to: c.get('nr_msg_to_read_to') || 0,
    status_from: c.get('status_from') || STATUS_VISIBLE,
    status_to: c.get('status_to') || STATUS_VISIBLE,
    product: productJson(c.get('product')),
    user_from: userJson(c.get('user_from')),
    user_to: userJson(c.get('user_to')),
    timeAgo: timeAgo(last || c.createdAt, now),
  };
}

function messageJson(m, now) {
  return {
    objectId: m.id,
    message: m.get('message') || '',
    user_from: userJson(m.get('user_from')),
    user_to: userJson(m.get('user_to')),
    createdAt: iso(m.createdAt),
    timeAgo: timeAgo(m.createdAt, now),
  };
}

function conversationQuery() {
  return new Parse.Query('Conversations').include('product').include('user_from').include('user_to');
}

async function findConversation(id) {
  const conversation = await conversationQuery().equalTo('objectId', id).first(MASTER);
  if (!conversation) throw new HttpError(404, 'Conversa não encontrada');
  return conversation;
}

// Which side of the conversation the user is: 'from' (started it), 'to', or null.
function sideOf(conversation, userId) {
  if (!userId) return null;
  if (conversation.get('user_from') && conversation.get('user_from').id === userId) return 'from';
  if (conversation.get('user_to') && conversation.get('user_to').id === userId) return 'to';
  return null;
}

function idOf(value) {
  return value && typeof value === 'object' ? value.objectId : null;
}

// POST /v1/api/chat/create, body chat.Conversation {product{objectId}, user_from{objectId},
// user_to{objectId}} -> the conversation of that buyer about that product (created when there is
// none, else the existing one, made visible again for the buyer).
router.post(['/v1/api/chat/create', '/chat/api/chat/create'], async (req, res) => {
  const productId = idOf(req.body.product);
  const fromId = idOf(req.body.user_from);
  let toId = idOf(req.body.user_to);
  if (!productId || !fromId) throw new HttpError(400, 'Produto e usuário são obrigatórios');
  const product = await new Parse.Query('Products').equalTo('objectId', productId).first(MASTER);
  if (!product) throw new HttpError(404, 'Produto não encontrado');
  if (!toId && product.get('user')) toId = product.get('user').id;
  if (!toId) throw new HttpError(400, 'Destinatário é obrigatório');
  if (fromId === toId) throw new HttpError(400, 'Não é possível conversar consigo mesmo');
  const from = await findUser(fromId);
  const to = await findUser(toId);
  if (!from || !to) throw new HttpError(404, 'Usuário não encontrado');

  let conversation = await conversationQuery()
    .equalTo('product', product)
    .equalTo('user_from', from)
    .equalTo('user_to', to)
    .first(MASTER);
  if (!conversation) {
    conversation = new Parse.Object('Conversations');
    const acl = new Parse.ACL();
    acl.setReadAccess(from.id, true);
    acl.setReadAccess(to.id, true);
    conversation.setACL(acl);
    conversation.set({
      product, user_from: from, user_to: to, status_from: STATUS_VISIBLE, status_to: STATUS_VISIBLE,
      nr_messages: 0, nr_msg_to_read_from: 0, nr_msg_to_read_to: 0,
    });
    await conversation.save(null, MASTER);
    conversation = await findConversation(conversation.id);
  } else if (conversation.get('status_from') !== STATUS_VISIBLE) {
    conversation.set('status_from', STATUS_VISIBLE);
    await conversation.save(null, MASTER);
  }
  res.json(conversationJson(conversation));
});

// GET /v1/api/chat/product/{pid}/conversation/from/{buyerId} -> the buyer's conversation about
// the product, 404 when there is none.
router.get(['/v1/api/chat/product/:pid/conversation/from/:uid', '/chat/api/chat/product/:pid/conversation/from/:uid'], async (req, res) => {
  const conversation = await conversationQuery()
    .equalTo('product', Parse.Object.extend('Products').createWithoutData(req.params.pid))
    .equalTo('user_from', Parse.User.createWithoutData(req.params.uid))
    .first(MASTER);
  if (!conversation) throw new HttpError(404, 'Conversa não encontrada');
  res.json(conversationJson(conversation));
});

// GET /v1/api/chat/user/any/{uid}/conversations[?status=n] -> {data: [conversation]}: the user's
// conversations whose status on the user's own side is n (without status: all but deleted),
// latest message first.
router.get(['/v1/api/chat/user/any/:uid/conversations', '/chat/api/chat/user/any/:uid/conversations'], async (req, res) => {
  const user = Parse.User.createWithoutData(req.params.uid);
  const status = req.query.status != null && req.query.status !== '' ? Number(req.query.status) : null;
  const fromSide = new Parse.Query('Conversations').equalTo('user_from', user);
  const toSide = new Parse.Query('Conversations').equalTo('user_to', user);
  if (status != null) {
    fromSide.equalTo('status_from', status);
    toSide.equalTo('status_to', status);
  } else {
    fromSide.notEqualTo('status_from', STATUS_DELETED);
    toSide.notEqualTo('status_to', STATUS_DELETED);
  }
  const rows = await Parse.Query.or(fromSide, toSide)
    .include('product').include('user_from').include('user_to')
    .limit(1000)
    .find(MASTER);
  const when = (c) => (c.get('lastMessageDate') || c.createdAt).getTime();
  rows.sort((a, b) => when(b) - when(a));
  const now = new Date();
  res.json({ data: rows.map((c) => conversationJson(c, now)) });
});

// POST /v1/api/chat/conversation/{id}/{from|to}/status/{n}: the status of that side (1 visible,
// 2 archived, 3 deleted).
router.post(['/v1/api/chat/conversation/:id/:side/status/:n', '/chat/api/chat/conversation/:id/:side/status/:n'], async (req, res) => {
  const side = req.params.side;
  const n = Number(req.params.n);
  if (side !== 'from' && side !== 'to') throw new HttpError(404, 'Recurso não encontrado');
  if (![1, 2, 3].includes(n)) throw new HttpError(400, 'Status inválido');
  const conversation = await findConversation(req.params.id);
  conversation.set('status_' + side, n);
  await conversation.save(null, MASTER);
  res.json(conversationJson(conversation));
});

// POST /v1/api/chat/conversation/{id}/{to|from}/read: that side has read everything.
router.post(['/v1/api/chat/conversation/:id/:side/read', '/chat/api/chat/conversation/:id/:side/read'], async (req, res) => {
  const side = req.params.side;
  if (side !== 'from' && side !== 'to') throw new HttpError(404, 'Recurso não encontrado');
  const conversation = await findConversation(req.params.id);
  conversation.set('nr_msg_to_read_' + side, 0);
  await conversation.save(null, MASTER);
  res.json(conversationJson(conversation));
});

// GET /v1/api/chat/{id}?rows&offset[&userId&lastId] -> {data: [message]}, newest first.
// With lastId: only the messages after that one and not written by userId (the poll of the
// open conversation: the user's own ones are on screen already); those count as read by userId.
router.get(['/v1/api/chat/:id', '/chat/api/chat/:id'], async (req, res) => {
  const conversation = await findConversation(req.params.id);
  const rows = Math.min(Math.max(parseInt(req.query.rows, 10) || 50, 1), 1000);
  const offset = Math.max(parseInt(req.query.offset, 10) || 0, 0);
  const userId = req.query.userId ? String(req.query.userId) : null;
  const query = new Parse.Query('Messages')
    .equalTo('conversation', conversation)
    .include('user_from').include('user_to')
    .descending('createdAt')
    .addDescending('objectId')
    .skip(offset)
    .limit(rows);
  if (req.query.lastId) {
    const last = await new Parse.Query('Messages').equalTo('objectId', String(req.query.lastId)).first(MASTER);
    if (!last) throw new HttpError(404, 'Mensagem não encontrada');
    query.greaterThan('createdAt', last.createdAt);
    if (userId) query.notEqualTo('user_from', Parse.User.createWithoutData(userId));
  }
  const messages = await query.find(MASTER);
  const side = sideOf(conversation, userId);
  if (req.query.lastId && side && messages.length > 0) {
    conversation.increment('nr_msg_to_read_' + side, -messages.length);
    await conversation.save(null, MASTER);
    if (conversation.get('nr_msg_to_read_' + side) < 0) {
      conversation.set('nr_msg_to_read_' + side, 0);
      await conversation.save(null, MASTER);
    }
  }
  const now = new Date();
  res.json({ data: messages.map((m) => messageJson(m, now)) });
});

// POST /chat/api/chat/{id} (chat-write host), body chat.Message {user_from{objectId},
// user_to{objectId}, message, localObjectId, ...}: stores the message and counts it as unread
// for the other side. With a SessionToken header (the app's HttpRequestManager sends it), the
// session must be valid and the writer's own: 401 for an expired or revoked one, which a later
// retry with the new session of the next login gets past.
router.post(['/chat/api/chat/:id', '/v1/api/chat/:id'], async (req, res) => {
  const conversation = await findConversation(req.params.id);
  const text = typeof req.body.message === 'string' ? req.body.message.trim() : '';
  if (!text) throw new HttpError(400, 'A mensagem está vazia');
  const side = sideOf(conversation, idOf(req.body.user_from));
  if (!side) throw new HttpError(403, 'Usuário não participa desta conversa');
  if (req.get('SessionToken')) {
    const sessionUser = await sessionUserId(req);
    if (!sessionUser) throw new HttpError(401, 'Sessão expirada; entre novamente');
    if (sessionUser !== idOf(req.body.user_from)) throw new HttpError(403, 'Usuário não participa desta conversa');
  }
  const from = conversation.get('user_' + side);
  const to = conversation.get(side === 'from' ? 'user_to' : 'user_from');
  const message = new Parse.Object('Messages');
  const acl = new Parse.ACL();
  acl.setReadAccess(from.id, true);
  acl.setReadAccess(to.id, true);
  message.setACL(acl);
  message.set({ conversation, user_from: from, user_to: to, message: text });
  if (req.body.localObjectId) message.set('localObjectId', String(req.body.localObjectId));
  await message.save(null, MASTER);

  conversation.increment('nr_messages', 1);
  conversation.increment(side === 'from' ? 'nr_msg_to_read_to' : 'nr_msg_to_read_from', 1);
  conversation.set('lastMessageDate', message.createdAt);
  await conversation.save(null, MASTER);
  res.status(201).json(messageJson(message));
});

module.exports = router;
module.exports.timeAgo = timeAgo;
