'use strict';
// NPS survey (NotificationTabActivity, NpsActivity): the reason options of each profile, whether
// a user is to be asked, and the user's score and reason; the same paths on every host the app
// names (api.shop.example, api.app-backend.example, apissl.app-backend.example).
//
// Parse class NpsSurvey {nps_id, date, title, text, active} -- the campaigns (seed.json).
// Parse class NpsReason {profile: promotor|neutro|detrator, position, text} -- options (seed.json).
// Parse class NpsAnswer {nps_id, user -> _User, score, profile, comment} -- one row per user and
//   survey, readable with the master key only. The app sends the score and the reason without
//   waiting for either, so the reason may come first: each is kept in the row as it comes.

const express = require('express');
const Parse = require('parse/node');
const { MASTER, HttpError, findUser, sessionUserId } = require('./common');

const router = express.Router();

const COMMENT_MAX = 250; // NpsReasonFragment.EDIT_MAX_LENGTH

// The bands of the app's NpsScore: 0-6 detractor, 7-8 passive, 9-10 promoter.
function profileOf(score) {
  if (score <= 6) return 'detrator';
  if (score <= 8) return 'neutro';
  return 'promotor';
}

// The survey and the user of the path; the session sent, if any, must be that user's.
async function surveyAndUser(req) {
  const survey = await new Parse.Query('NpsSurvey').equalTo('nps_id', req.params.id).first(MASTER);
  if (!survey) throw new HttpError(404, 'Pesquisa não encontrada');
  const user = await findUser(req.params.user);
  if (!user) throw new HttpError(404, 'Usuário não encontrado');
  const sessionUser = await sessionUserId(req);
  if (sessionUser && sessionUser !== user.id) throw new HttpError(403, 'Sessão de outro usuário');
  return { survey, user };
}

function answerOf(survey, user) {
  return new Parse.Query('NpsAnswer').equalTo('nps_id', survey.get('nps_id')).equalTo('user', user).first(MASTER);
}

// The row of the user's answer, made when there is none yet.
async function answerRow(survey, user) {
  const answer = await answerOf(survey, user);
  if (answer) return answer;
  const created = new Parse.Object('NpsAnswer');
  created.setACL(new Parse.ACL());
  created.set({ nps_id: survey.get('nps_id'), user });
  return created;
}

// Calls for the same user and survey run one after another, so that they write one row.
const queues = new Map();
function inTurn(key, work) {
  const turn = (queues.get(key) || Promise.resolve()).catch(() => {}).then(work);
  queues.set(key, turn);
  turn.finally(() => {
    if (queues.get(key) === turn) queues.delete(key);
  }).catch(() => {});
  return turn;
}

function answerJson(answer) {
  return {
    nps_id: answer.get('nps_id'),
    user_id: answer.get('user').id,
    score: answer.has('score') ? answer.get('score') : null,
    profile: answer.get('profile') || null,
    comment: answer.get('comment') || null,
  };
}

// GET /v1/api/nps/options -> {promotor: [texts], neutro: [texts], detrator: [texts]}
router.get('/v1/api/nps/options', async (req, res) => {
  const rows = await new Parse.Query('NpsReason').ascending('position').limit(1000).find(MASTER);
  const options = { promotor: [], neutro: [], detrator: [] };
  for (const row of rows) {
    if (options[row.get('profile')]) options[row.get('profile')].push(row.get('text'));
  }
  res.json(options);
});

// GET /v1/api/nps/{id}/{user}/show -> {show}: true while the survey is active and the user has
// not given it a score.
router.get('/v1/api/nps/:id/:user/show', async (req, res) => {
  const { survey, user } = await surveyAndUser(req);
  const answer = await answerOf(survey, user);
  res.json({ show: survey.get('active') === true && !(answer && answer.has('score')) });
});

// GET /v1/api/nps/{id}/{user}/rate/{n} -> the answer; a score 0-10, once per user and survey.
router.get('/v1/api/nps/:id/:user/rate/:score', async (req, res) => {
  const score = Number(req.params.score);
  if (!Number.isInteger(score) || score < 0 || score > 10) throw new HttpError(400, 'Nota deve ser de 0 a 10');
  const { survey, user } = await surveyAndUser(req);
  if (survey.get('active') !== true) throw new HttpError(409, 'Pesquisa encerrada');
  const answer = await inTurn(`${survey.id}/${user.id}`, async () => {
    const row = await answerRow(survey, user);
    if (row.has('score')) throw new HttpError(409, 'Pesquisa já respondida');
    row.set({ score, profile: profileOf(score) });
    return row.save(null, MASTER);
  });
  res.json(answerJson(answer));
});

// GET /v1/api/nps/{id}/{user}/comment?comment=... -> the answer with the reason of its score
// (which may come before the score).
router.get('/v1/api/nps/:id/:user/comment', async (req, res) => {
  const comment = String(req.query.comment || '').trim();
  if (!comment) throw new HttpError(400, 'Motivo é obrigatório');
  if (comment.length > COMMENT_MAX) throw new HttpError(400, `Motivo com mais de ${COMMENT_MAX} caracteres`);
  const { survey, user } = await surveyAndUser(req);
  if (survey.get('active') !== true) throw new HttpError(409, 'Pesquisa encerrada');
  const answer = await inTurn(`${survey.id}/${user.id}`, async () => {
    const row = await answerRow(survey, user);
    if (row.get('comment')) throw new HttpError(409, 'Motivo já enviado');
    row.set('comment', comment);
    return row.save(null, MASTER);
  });
  res.json(answerJson(answer));
});

module.exports = router;
