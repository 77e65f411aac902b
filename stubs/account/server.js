// Stand-in for the account service (sign-in lives outside this project). Serves what the back end
// calls: GET /api/auth/me for a bearer token listed in users.json, and
// GET /internal/models/resolve (X-Internal-Token) from models.json. No packages needed.
// Environment: ACCOUNT_PORT (8090), ACCOUNT_INTERNAL_TOKEN (the service's default internal token),
// ACCOUNT_USERS_FILE and ACCOUNT_MODELS_FILE (the files beside this one).
'use strict';
const http = require('http');
const fs = require('fs');
const path = require('path');

const port = Number(process.env.ACCOUNT_PORT || 8090);
const internalToken = process.env.ACCOUNT_INTERNAL_TOKEN || 'local-buddy-internal-token-2026';
const usersFile = process.env.ACCOUNT_USERS_FILE || path.join(__dirname, 'users.json');
const modelsFile = process.env.ACCOUNT_MODELS_FILE || path.join(__dirname, 'models.json');

function readJson(file) {
  return JSON.parse(fs.readFileSync(file, 'utf8'));
}

function answer(res, status, code, message, data) {
  const body = JSON.stringify({ code, message, data });
  res.writeHead(status, { 'Content-Type': 'application/json;charset=UTF-8' });
  res.end(body);
}

function me(req, res) {
  const header = req.headers.authorization || '';
  const token = header.startsWith('Bearer ') ? header.slice(7).trim() : '';
  const user = token && readJson(usersFile).find((candidate) => candidate.token === token);
  if (!user) {
    return answer(res, 401, 401, '登录已失效', null);
  }
  const { id, username, nickname, role, enabled } = user;
  return answer(res, 200, 0, 'ok', { id, username, nickname, role, enabled });
}

function resolveModel(req, res, query) {
  if (req.headers['x-internal-token'] !== internalToken) {
    return answer(res, 401, 401, '内部调用未授权', null);
  }
  const models = readJson(modelsFile);
  const modelId = query.get('modelId');
  const model = modelId ? models.find((candidate) => candidate.id === modelId) : models[0];
  if (!model) {
    return answer(res, 404, 404, modelId ? `大模型 ${modelId} 不存在` : '管理员尚未配置可用的大模型', null);
  }
  return answer(res, 200, 0, 'ok', model);
}

const server = http.createServer((req, res) => {
  const url = new URL(req.url, 'http://localhost');
  if (req.method === 'GET' && url.pathname === '/api/auth/me') {
    return me(req, res);
  }
  if (req.method === 'GET' && url.pathname === '/internal/models/resolve') {
    return resolveModel(req, res, url.searchParams);
  }
  return answer(res, 404, 404, 'not found', null);
});

server.listen(port, '127.0.0.1', () => {
  console.log(`account stand-in listening ${port}`);
});
