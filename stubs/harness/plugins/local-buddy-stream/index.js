// Stand-in stream plugin: a line-delimited JSON channel on a free 127.0.0.1 port, announced on
// stderr as "local-buddy-stream listening <port>". Messages sent while no client is connected wait
// for the next one.
'use strict';
const net = require('net');

module.exports = function createStream(onMessage) {
  const clients = new Set();
  const queued = [];
  const server = net.createServer((socket) => {
    clients.add(socket);
    socket.setEncoding('utf8');
    let buffer = '';
    socket.on('data', (chunk) => {
      buffer += chunk;
      let newline;
      while ((newline = buffer.indexOf('\n')) >= 0) {
        const line = buffer.slice(0, newline).trim();
        buffer = buffer.slice(newline + 1);
        if (!line) continue;
        try {
          onMessage(JSON.parse(line));
        } catch (error) {
          process.stderr.write(`stream: bad line ${error.message}\n`);
        }
      }
    });
    socket.on('close', () => clients.delete(socket));
    socket.on('error', () => clients.delete(socket));
    while (queued.length) send(queued.shift());
  });

  function send(message) {
    if (clients.size === 0) {
      queued.push(message);
      return;
    }
    const line = JSON.stringify(message) + '\n';
    for (const socket of clients) socket.write(line);
  }

  return new Promise((resolve) => {
    server.listen(0, '127.0.0.1', () => {
      process.stderr.write(`local-buddy-stream listening ${server.address().port}\n`);
      resolve({ send });
    });
  });
};
