// Stand-in for the table server, which this app can't have here. It answers the one call that the
// app makes, GET /sittings/{id} with "Authorization: Bearer TOKEN", from a data file that it reads
// afresh on each ask: each sitting's status, the tokens of those seated there (token: name), and
// its messages (id, kind, who, text).
// Usage: node stubs/table-server.js PORT [DATA_FILE, by default stubs/table.json]
const http = require('http');
const fs = require('fs');

const [port, file = `${__dirname}/table.json`] = process.argv.slice(2);

http.createServer((req, res) => {
  const answer = (code, body) => {
    res.writeHead(code, { 'Content-Type': 'application/json' });
    res.end(JSON.stringify(body));
  };
  const { sittings } = JSON.parse(fs.readFileSync(file, 'utf8'));
  const token = (req.headers.authorization || '').replace(/^Bearer /, '');
  if (!token || !Object.values(sittings).some((s) => token in s.seated)) {
    return answer(401, { error: 'Not signed in.' });
  }
  const id = (req.url.match(/^\/sittings\/(\d+)$/) || [])[1];
  const sitting = req.method === 'GET' && id && sittings[id];
  if (!sitting) return answer(404, { error: 'No such sitting.' });
  const you = sitting.seated[token];
  if (!you) return answer(403, { error: 'Not seated at this sitting.' });
  answer(200, {
    sitting: { id: Number(id), status: sitting.status },
    messages: sitting.messages.map((m) => ({ ...m, is_you: m.who === you })),
  });
}).listen(Number(port), '127.0.0.1');
