'use strict';
// Product categories, kept in Parse class Categories {category_id, language_code, name, iconUrl,
// iconPinkUrl} (seeded from seed.json); the icons themselves are files under public/categories.

const express = require('express');
const Parse = require('parse/node');
const { MASTER } = require('./common');

const router = express.Router();

function categoriesOf(language) {
  return new Parse.Query('Categories').equalTo('language_code', language).ascending('category_id').find(MASTER);
}

// GET /v1/api/categories[?language_code=pt] -> {"data": [{id, name, iconUrl, iconPinkUrl}]}
// Falls back to English when the language has no categories (as ParseHandler.getActiveCategories).
router.get('/v1/api/categories', async (req, res) => {
  const language = String(req.query.language_code || 'pt');
  let rows = await categoriesOf(language);
  if (rows.length === 0 && language !== 'en') rows = await categoriesOf('en');
  res.json({
    data: rows.map((c) => ({
      id: c.get('category_id'),
      name: c.get('name'),
      iconUrl: c.get('iconUrl'),
      iconPinkUrl: c.get('iconPinkUrl'),
    })),
  });
});

module.exports = router;
