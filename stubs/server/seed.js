'use strict';
// Loads seed.json into Parse: { "ClassName": { "key": [fields], "rows": [ {...} ] } }.
// Each row is upserted by its key fields, so loading twice changes nothing. Seed rows are
// readable by everyone and writable only with the master key.

const fs = require('fs');
const Parse = require('parse/node');

const MASTER = { useMasterKey: true };

async function loadSeed(file) {
  const seed = JSON.parse(fs.readFileSync(file, 'utf8'));
  for (const [className, { key, rows }] of Object.entries(seed)) {
    let created = 0;
    let updated = 0;
    for (const row of rows) {
      const query = new Parse.Query(className);
      for (const field of key) query.equalTo(field, row[field]);
      let object = await query.first(MASTER);
      if (!object) {
        object = new Parse.Object(className);
        const acl = new Parse.ACL();
        acl.setPublicReadAccess(true);
        object.setACL(acl);
        created++;
      }
      const changed = Object.keys(row).filter((f) => object.get(f) !== row[f]);
      if (changed.length === 0) continue;
      if (object.id) updated++;
      for (const f of changed) object.set(f, row[f]);
      await object.save(null, MASTER);
    }
    console.log(`seed ${className}: ${rows.length} rows, ${created} created, ${updated} updated`);
  }
}

// Parse Config values the app reads, set only when absent so a changed value is kept.
async function ensureConfig(defaults) {
  const config = await Parse.Config.get(MASTER);
  const missing = {};
  for (const [name, value] of Object.entries(defaults)) {
    if (config.get(name) === undefined) missing[name] = value;
  }
  if (Object.keys(missing).length > 0) {
    await Parse.Config.save(missing);
    console.log('config set: ' + JSON.stringify(missing));
  }
}

module.exports = { loadSeed, ensureConfig };
