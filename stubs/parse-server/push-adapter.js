// The app's local backend stand-in: parse-server's push adapter.
// Delivers nothing; appends each push as one JSON line {data, installations, time} to $RUN_DIR/pushes.jsonl,
// installations being [{objectId, userId}] of the installations parse-server matched.
const fs = require('fs');
const path = require('path');

const file = path.join(process.env.RUN_DIR || '/tmp/dorvetia-backend', 'pushes.jsonl');

function record(data, installations) {
  const line = JSON.stringify({ data, installations, time: new Date().toISOString() });
  fs.appendFileSync(file, line + '\n');
}

class FilePushAdapter {
  getValidPushTypes() {
    return ['android', 'ios'];
  }

  send(body, installations) {
    record(body.data, installations.map(i => ({
      objectId: i.objectId,
      userId: i.user && i.user.objectId ? i.user.objectId : null,
    })));
    return Promise.resolve(installations.map(device => ({ device, transmitted: true })));
  }
}

module.exports = { file, record, FilePushAdapter };
