'use strict';
// Stand-in for the help centre the app shows in WebViewActivity (support.zendesk.example, Zendesk's
// web help centre): plain HTML pages under /hc/pt-br/, each article by its numeric id (the slug
// after the id is ignored, as Zendesk does). Articles are Parse class HelpArticles {articleId,
// title, body} (seeded from seed.json). The page's own form sends a request with an attached file
// (the WebView's file chooser) into Parse class HelpRequests {userId, message, fileName, fileSize}.

const express = require('express');
const Parse = require('parse/node');
const { MASTER } = require('./common');

const router = express.Router();

function escape(text) {
  return String(text == null ? '' : text).replace(/[&<>"']/g, (c) => `&#${c.charCodeAt(0)};`);
}

function page(res, status, title, body) {
  res.status(status).type('html').send('<!DOCTYPE html><html lang="pt-BR"><head><meta charset="utf-8">'
    + `<meta name="viewport" content="width=device-width"><title>${escape(title)}</title></head>`
    + `<body><h1>${escape(title)}</h1>${body}</body></html>`);
}

function requestForm(userId) {
  return '<h2>Fale com a gente</h2><form method="post" action="/hc/pt-br/requests" enctype="multipart/form-data">'
    + `<input type="hidden" name="userId" value="${escape(userId)}">`
    + '<p><textarea name="message" placeholder="Conte o que aconteceu"></textarea></p>'
    + '<p><input type="file" name="attachment" accept="image/*"></p>'
    + '<p><button type="submit">Enviar</button></p></form>';
}

// GET /hc/pt-br/?userId= -> the help centre's start page: every article, the link to a new
// request and the request form.
router.get(['/hc/pt-br', '/hc/pt-br/'], async (req, res) => {
  const userId = String(req.query.userId || '');
  const articles = await new Parse.Query('HelpArticles').ascending('articleId').find(MASTER);
  const items = articles.map((a) => `<li><a href="/hc/pt-br/articles/${escape(a.get('articleId'))}?userId=`
    + `${encodeURIComponent(userId)}">${escape(a.get('title'))}</a></li>`).join('');
  page(res, 200, 'Central de ajuda', `<ul>${items}</ul>`
    + `<p><a href="/hc/pt-br/requests/new?userId=${encodeURIComponent(userId)}">Enviar uma solicitação</a></p>`
    + requestForm(userId));
});

// GET /hc/pt-br/articles/{id}[-slug] -> the article, or a 404 page.
router.get('/hc/pt-br/articles/:article', async (req, res) => {
  const id = (String(req.params.article).match(/^\d+/) || [''])[0];
  const article = id && await new Parse.Query('HelpArticles').equalTo('articleId', id).first(MASTER);
  if (!article) {
    page(res, 404, 'Artigo não encontrado', '<p><a href="/hc/pt-br/">Voltar à central de ajuda</a></p>');
    return;
  }
  const paragraphs = String(article.get('body')).split('\n').map((p) => `<p>${escape(p)}</p>`).join('');
  page(res, 200, article.get('title'), `${paragraphs}<p><a href="/hc/pt-br/?userId=`
    + `${encodeURIComponent(String(req.query.userId || ''))}">Voltar à central de ajuda</a></p>`);
});

// GET /hc/pt-br/requests/new?userId= -> the request form (the app keeps its users off this link).
router.get('/hc/pt-br/requests/new', (req, res) => {
  page(res, 200, 'Enviar uma solicitação', requestForm(String(req.query.userId || '')));
});

// The fields and the first file of a multipart/form-data body.
function multipart(req) {
  const boundary = ((req.get('Content-Type') || '').match(/boundary=(?:"([^"]+)"|([^;]+))/) || []).slice(1).find(Boolean);
  const fields = {};
  let file = null;
  if (!boundary) return { fields: req.body || {}, file };
  for (const part of req.rawBuffer.toString('latin1').split(`--${boundary}`)) {
    const split = part.indexOf('\r\n\r\n');
    if (split < 0) continue;
    const head = part.slice(0, split);
    const content = part.slice(split + 4).replace(/\r\n$/, '');
    const name = (head.match(/name="([^"]*)"/) || [])[1];
    const fileName = (head.match(/filename="([^"]*)"/) || [])[1];
    if (fileName !== undefined) {
      if (!file && fileName) file = { name: fileName, size: Buffer.byteLength(content, 'latin1') };
    } else if (name) {
      fields[name] = Buffer.from(content, 'latin1').toString('utf8');
    }
  }
  return { fields, file };
}

// POST /hc/pt-br/requests (the form) -> stored, and a confirmation page.
router.post('/hc/pt-br/requests', async (req, res) => {
  const { fields, file } = multipart(req);
  if (!String(fields.message || '').trim() && !file) {
    page(res, 400, 'Solicitação vazia', '<p>Escreva uma mensagem ou anexe um arquivo.</p>' + requestForm(fields.userId));
    return;
  }
  const request = new Parse.Object('HelpRequests');
  request.setACL(new Parse.ACL());
  request.set('userId', String(fields.userId || ''));
  request.set('message', String(fields.message || ''));
  request.set('fileName', file ? file.name : '');
  request.set('fileSize', file ? file.size : 0);
  await request.save(null, MASTER);
  page(res, 200, 'Solicitação enviada', `<p>Recebemos sua solicitação nº ${escape(request.id)}. Responderemos em breve.</p>`);
});

module.exports = router;
