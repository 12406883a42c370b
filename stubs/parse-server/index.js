// The app's local backend stand-in: parse-server 9 in express, on 127.0.0.1, PostgreSQL + PostGIS behind it.
// Started and stopped by start.sh / stop.sh; settings come from the environment (defaults below).
const fs = require('fs');
const path = require('path');

const env = process.env;
const port = Number(env.PARSE_PORT || 1337);
const runDir = env.RUN_DIR || '/tmp/dorvetia-backend';
// parse-server's logs (./logs, made when it is loaded) and fs-files-adapter's ./files go under the working directory:
// keep both in the run dir.
fs.mkdirSync(runDir, { recursive: true });
process.chdir(runDir);

const express = require('express');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');
const { FilePushAdapter } = require('./push-adapter');

const serverURL = `http://127.0.0.1:${port}/parse`;
const pg = `${env.PG_USER || 'dorvetia'}:${env.PG_PASSWORD || 'dorvetia'}@127.0.0.1:${env.PG_PORT || 5433}`;

async function main() {
  const server = new ParseServer({
    appId: env.PARSE_APP_ID || 'dorvetia',
    masterKey: env.PARSE_MASTER_KEY || 'dorvetia-master',
    clientKey: env.PARSE_CLIENT_KEY || 'dorvetia-client',
    appName: 'Dorvetia',
    serverURL,
    publicServerURL: serverURL,
    databaseURI: `postgres://${pg}/${env.PG_DATABASE || 'dorvetia'}`,
    allowClientClassCreation: true,
    // New users publicly readable and written by themselves only, as before parse-server 6: a business lists its
    // drivers and sees the names of its customers and drivers on its orders.
    enforcePrivateUsers: false,
    filesAdapter: new FSFilesAdapter(),
    cloud: path.join(__dirname, 'cloud/main.js'),
    emailAdapter: require('./mail-adapter'),
    push: { adapter: new FilePushAdapter() },
  });
  await server.start();

  const app = express();
  app.use('/parse', server.app);
  app.use(express.static(path.join(__dirname, 'public')));
  require('./gateway')(app);
  require('./distance-matrix')(app);
  app.listen(port, '127.0.0.1', () => console.log(`parse-server ready at ${serverURL}`));
}

main().catch(err => {
  console.error(err);
  process.exit(1);
});
