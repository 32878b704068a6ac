'use strict';
// The certificate of the HTTPS port: one self-signed certificate whose SAN lists every host of
// stubs/hosts, made with the openssl CLI, and a Java truststore holding it (keytool) so that the
// app's JVM trusts it. Both are made again only when missing or when the host list changed.

const fs = require('fs');
const path = require('path');
const { execFileSync } = require('child_process');

const STOREPASS = 'changeit';

function readHosts(hostsFile) {
  const names = [];
  for (const line of fs.readFileSync(hostsFile, 'utf8').split('\n')) {
    const fields = line.replace(/#.*/, '').trim().split(/\s+/).slice(1);
    for (const name of fields) {
      if (name && !names.includes(name)) names.push(name);
    }
  }
  return names;
}

function ensureCertificate(targetDir, hostsFile) {
  const keyFile = path.join(targetDir, 'stub-key.pem');
  const certFile = path.join(targetDir, 'stub-cert.pem');
  const sanFile = path.join(targetDir, 'stub-cert.san');
  const storeFile = path.join(targetDir, 'stub-truststore.jks');
  const san = readHosts(hostsFile).map((h) => 'DNS:' + h).concat('IP:127.0.0.1').join(',');

  const current = [keyFile, certFile, sanFile, storeFile].every((f) => fs.existsSync(f)) &&
    fs.readFileSync(sanFile, 'utf8') === san;
  if (!current) {
    fs.mkdirSync(targetDir, { recursive: true });
    execFileSync('openssl', ['req', '-x509', '-newkey', 'rsa:2048', '-nodes', '-days', '825',
      '-keyout', keyFile, '-out', certFile, '-subj', '/CN=Obmeza stub server',
      '-addext', 'subjectAltName=' + san, '-addext', 'extendedKeyUsage=serverAuth'], { stdio: 'pipe' });
    fs.rmSync(storeFile, { force: true });
    execFileSync('keytool', ['-importcert', '-noprompt', '-alias', 'obmeza-stub', '-file', certFile,
      '-keystore', storeFile, '-storetype', 'JKS', '-storepass', STOREPASS], { stdio: 'pipe' });
    fs.writeFileSync(sanFile, san);
    console.log(`made ${certFile} and ${storeFile} for ${san}`);
  }
  return { key: fs.readFileSync(keyFile), cert: fs.readFileSync(certFile) };
}

module.exports = { ensureCertificate };
