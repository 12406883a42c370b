// The app's local backend stand-in: parse-server's e-mail adapter.
// Sends nothing; appends each mail as one JSON line {to, subject, text, time} to $RUN_DIR/mails.jsonl.
const fs = require('fs');
const path = require('path');

const file = path.join(process.env.RUN_DIR || '/tmp/dorvetia-backend', 'mails.jsonl');

function sendMail({ to, subject, text }) {
  const line = JSON.stringify({ to, subject, text, time: new Date().toISOString() });
  return fs.promises.appendFile(file, line + '\n');
}

function mailTo(user, subject, text) {
  return sendMail({ to: user.get('email') || user.get('username'), subject, text });
}

module.exports = {
  file,
  sendMail,
  sendPasswordResetEmail: ({ link, appName, user }) =>
    mailTo(user, `Password reset for ${appName}`, `Reset your ${appName} password: ${link}`),
  sendVerificationEmail: ({ link, appName, user }) =>
    mailTo(user, `Verify your e-mail for ${appName}`, `Verify your e-mail: ${link}`),
};
