'use strict';
// E-mail adapter for parse-server that sends nothing out: every mail parse-server asks for
// (password reset) is appended as one JSON line to a file and written to the log.

const fs = require('fs');
const path = require('path');

class FileMailAdapter {
  constructor(file) {
    this.file = file;
    fs.mkdirSync(path.dirname(file), { recursive: true });
  }

  sendMail({ to, subject, text }) {
    const mail = { date: new Date().toISOString(), to, subject, text };
    fs.appendFileSync(this.file, JSON.stringify(mail) + '\n');
    console.log(`mail to ${to}: ${subject}`);
    return Promise.resolve();
  }

  sendPasswordResetEmail({ link, appName, user }) {
    const to = user.get('email') || user.get('username');
    return this.sendMail({
      to,
      subject: `Redefinição de senha - ${appName}`,
      text: `Olá,\n\nRecebemos um pedido para redefinir a senha da sua conta ${appName} (${to}).\n` +
        `Para escolher uma nova senha, abra o link:\n${link}\n\n` +
        'Se você não fez este pedido, ignore esta mensagem.\n',
    });
  }
}

module.exports = FileMailAdapter;
