// Stand-in for the game's HTTPS API (/api/...) and its socket.io rooms (namespaces /room-<id>),
// for the Android client's tests and local runs. It is not the real server: everything (users,
// sessions, balances, bank accounts, requests, tables) lives in memory and is computed from what
// the client sends. Usage: node server.js <port>   (port 0 picks a free one; prints "listening <port>").
'use strict';

const crypto = require('crypto');
const fs = require('fs');
const https = require('https');
const selfsigned = require('selfsigned');
const { Server } = require('socket.io');
const { attachTables } = require('./table');

const START_AMOUNT = 100000;
const AD_REWARD = 100;
const COOKIE_MAX_AGE = 86400;

// ---------------------------------------------------------------------------------------------
// Fixed game data (what the client's prepared data and room list describe)

const ACTIONS = [
  { id: 1, name: 'Fold' }, { id: 2, name: 'Check' }, { id: 3, name: 'Call' },
  { id: 4, name: 'Raise' }, { id: 5, name: 'All-In' },
];
// Ids run 1..n in order: the client selects the bank spinner position id - 1.
const BANKS = [
  { id: 1, name: 'First Bank' }, { id: 2, name: 'Second Bank' }, { id: 3, name: 'Third Bank' },
];
const IOTYPES = [{ id: 1, name: 'Deposit' }, { id: 2, name: 'Withdraw' }];
const ROOMTYPES = [{ id: 1, name: 'Nine seats', capacity: 9 }];
const STATES = [
  { id: 1, name: 'Observer' }, { id: 2, name: 'Waiting' }, { id: 3, name: 'Playing' }, { id: 4, name: 'Paused' },
];
const ROOMS = [
  { id: 1, name: 'Bronze', required_balance: 5000, small_blind: 50, big_blind: 100 },
  { id: 2, name: 'Silver', required_balance: 10000, small_blind: 100, big_blind: 200 },
  { id: 3, name: 'Gold', required_balance: 20000, small_blind: 200, big_blind: 400 },
  { id: 4, name: 'Platinum', required_balance: 50000, small_blind: 500, big_blind: 1000 },
].map((r) => ({ ...r, roomtype_id: 1, capacity: 9 }));

const OPTIONS = {
  // One (empty) jackpot list per room, keyed by required_balance / 1000; the client only looks it up.
  gp_rooms_jackpot_list: JSON.stringify(Object.fromEntries(ROOMS.map((r) => [String(r.required_balance / 1000), []]))),
  game_client_android_version: '1.0.57',
  stuff_contact_msg: 'Deposits and withdrawals are handled by the staff within a day.',
  gp_client_account_number_min: '999',
  gp_client_expense_money_min: '1000',
  gp_client_income_money_min: '500',
  gp_client_autofold_countdown_limit: '15',
};

const FEEDS = [
  { title: 'How to play', content: '<p>Pick a room, tap an empty seat and choose your buy-in. A hand starts when two or more players are seated.</p>' },
  { title: 'Hand ranking', content: '<p>Straight flush, four of a kind, full house, flush, straight, three of a kind, two pair, one pair, high card.</p>' },
  { title: 'Coins', content: '<p>Deposit or withdraw coins with a request from the lobby. Save your bank account first.</p>' },
];

// ---------------------------------------------------------------------------------------------
// In-memory store

// User ids start above 5: the client reads a room chat id 1..5 from a seatless sender as an admin group.
let nextUserId = 101;
let nextRequestId = 1;
const users = new Map(); // id -> user
const sessions = new Map(); // sid -> { userId }
const requests = []; // deposit / withdraw requests

function hashPassword(password, salt) {
  return crypto.createHash('sha256').update(salt + ':' + password).digest('hex');
}

function findUserBy(field, value) {
  for (const u of users.values()) if (u[field] === value) return u;
  return null;
}

function gameAmount(u) {
  return { amount: u.amount, bank_id: u.bank_id, acc_number: u.acc_number, acc_name: u.acc_name };
}

function isEmail(s) {
  return /^[^\s@]+@[^\s@]+\.[^\s@]+$/.test(s);
}

function customdataObject(u) {
  try {
    return u.customdata ? JSON.parse(u.customdata) : {};
  } catch (e) {
    return {};
  }
}

// ---------------------------------------------------------------------------------------------
// HTTP plumbing

function parseCookies(header) {
  const out = {};
  for (const part of (header || '').split(';')) {
    const i = part.indexOf('=');
    if (i > 0) out[part.slice(0, i).trim()] = part.slice(i + 1).trim().replace(/^"|"$/g, '');
  }
  return out;
}

// The session of a request or socket handshake, or null when its sid is unknown.
function sessionOf(cookieHeader) {
  const sid = parseCookies(cookieHeader).sid;
  return sid && sessions.has(sid) ? { sid, session: sessions.get(sid) } : null;
}

function userOfCookie(cookieHeader) {
  const s = sessionOf(cookieHeader);
  return s && s.session.userId ? users.get(s.session.userId) || null : null;
}

function readBody(req) {
  return new Promise((resolve, reject) => {
    const chunks = [];
    req.on('data', (c) => chunks.push(c));
    req.on('end', () => resolve(Buffer.concat(chunks).toString('utf8')));
    req.on('error', reject);
  });
}

class ApiError extends Error {
  constructor(code, message) {
    super(message || code);
    this.code = code;
  }
}

function ok(data) {
  return { success: true, data };
}

// ---------------------------------------------------------------------------------------------
// API routes: handler(params, ctx) returns the response body or throws ApiError.
// ctx = { session, user (or null) }

function needUser(ctx) {
  if (!ctx.user) throw new ApiError('invalid_user', 'Please sign in first.');
  return ctx.user;
}

const routes = [
  ['POST', /^auth\/login$/, (p, ctx) => {
    const u = findUserBy('username', String(p.username || ''));
    if (!u) throw new ApiError('user_not_exists', 'No such user.');
    if (hashPassword(String(p.password || ''), u.salt) !== u.passwordHash) {
      throw new ApiError('incorrect_password', 'Incorrect password.');
    }
    ctx.session.userId = u.id;
    return ok({ user: { id: u.id, username: u.username, email: u.email, customdata: u.customdata } });
  }],

  ['POST', /^auth\/signup$/, (p) => {
    const username = String(p.username || '').trim();
    const password = String(p.password || '');
    if (!username) throw new ApiError('invalid_user', 'The user name is empty.');
    if (password.length < 6) throw new ApiError('invalid_password', 'The password needs 6 characters or more.');
    if (findUserBy('username', username)) throw new ApiError('username_already_exists', 'The user name is taken.');
    const salt = crypto.randomBytes(8).toString('hex');
    const u = {
      id: nextUserId++, username, email: '', customdata: '', salt, passwordHash: hashPassword(password, salt),
      amount: START_AMOUNT, bank_id: 0, acc_number: 0, acc_name: '', wins: 0, resetToken: null,
    };
    users.set(u.id, u);
    return ok({ id: u.id, username: u.username });
  }],

  ['POST', /^auth\/reset$/, (p) => {
    const email = String(p.email || '').trim();
    if (!isEmail(email)) throw new ApiError('invalid_email', 'The e-mail address is not valid.');
    const u = findUserBy('email', email);
    if (!u) throw new ApiError('user_not_exists', 'No user has this e-mail address.');
    // A real server would mail a reset link; the stand-in only keeps the token.
    u.resetToken = crypto.randomBytes(16).toString('hex');
    return { success: true, data: { email }, message: 'A reset link was sent to ' + email + '.' };
  }],

  ['GET', /^game\/prepared\/(-?\d+)$/, (p, ctx) => {
    const u = needUser(ctx); // the id in the path is not trusted: the session decides
    const sdata = [ACTIONS, BANKS, IOTYPES, Object.entries(OPTIONS).map(([name, value]) => ({ name, value })),
      ROOMTYPES, roomRows(), STATES];
    return ok([sdata, [gameAmount(u)]]);
  }],

  ['GET', /^game\/gamount$/, (p, ctx) => ok([gameAmount(needUser(ctx))])],

  ['PUT', /^game\/gamount$/, (p, ctx) => {
    const u = needUser(ctx);
    u.amount += AD_REWARD;
    return ok([gameAmount(u)]);
  }],

  ['GET', /^game\/grooms$/, () => ok(roomRows())],

  ['GET', /^game\/gfeeds$/, () => ok(FEEDS)],

  ['GET', /^game\/gleaders$/, () => {
    const rows = [...users.values()]
      .map((u) => ({ username: u.username, amount: u.amount, wins: u.wins, customdata: u.customdata }))
      .sort((a, b) => b.amount - a.amount || b.wins - a.wins)
      .slice(0, 20);
    return ok(rows);
  }],

  ['POST', /^game\/gmyavatar$/, (p, ctx) => {
    const u = needUser(ctx);
    const value = String(p.value || '').trim();
    if (!value || /[\/\\]/.test(value)) throw new ApiError('invalid_avatar', 'Pick an avatar.');
    const cdata = customdataObject(u);
    cdata.avatar = value;
    u.customdata = JSON.stringify(cdata);
    return ok({ affectedRows: 1, cdata });
  }],

  ['POST', /^game\/gmyset$/, (p, ctx) => {
    const u = needUser(ctx);
    const email = String(p.newemail || '').trim();
    const password = String(p.newpassword || '');
    if (email && !isEmail(email)) throw new ApiError('invalid_email', 'The e-mail address is not valid.');
    const owner = email ? findUserBy('email', email) : null;
    if (owner && owner.id !== u.id) throw new ApiError('email_already_exists', 'Another user has this e-mail address.');
    if (password && password.length < 6) throw new ApiError('invalid_password', 'The password needs 6 characters or more.');
    if (email) u.email = email;
    if (password) u.passwordHash = hashPassword(password, u.salt);
    return ok({ affectedRows: email || password ? 1 : 0 });
  }],

  ['POST', /^game\/gmyacc$/, (p, ctx) => {
    const u = needUser(ctx);
    const bankId = Number(p.bank_id);
    const accNumber = Number(p.acc_number);
    const accName = String(p.acc_name || '').trim();
    if (u.acc_number > 0) throw new ApiError('account_already_saved', 'The bank account is already saved.');
    if (!BANKS.some((b) => b.id === bankId)) throw new ApiError('invalid_bank', 'Choose a bank.');
    if (!Number.isSafeInteger(accNumber) || accNumber <= Number(OPTIONS.gp_client_account_number_min)) {
      throw new ApiError('invalid_acc_number', 'The account number is not valid.');
    }
    if (accName.length < 2) throw new ApiError('invalid_acc_name', 'The account name is too short.');
    Object.assign(u, { bank_id: bankId, acc_number: accNumber, acc_name: accName });
    return ok(gameAmount(u));
  }],

  ['GET', /^game\/grequest$/, (p, ctx) => {
    const u = needUser(ctx);
    const id = Number(p.request_id);
    return ok(requests.filter((r) => r.id === id && r.user_id === u.id));
  }],

  ['POST', /^game\/grequest$/, (p, ctx) => {
    const u = needUser(ctx);
    if (Number(p.user_id) !== u.id) throw new ApiError('invalid_user', 'The request is not for the signed-in user.');
    const iotype = Number(p.iotype_id);
    const bankId = Number(p.bank_id);
    const money = Number(p.money);
    if (!IOTYPES.some((t) => t.id === iotype)) throw new ApiError('invalid_iotype', 'Unknown request type.');
    if (!BANKS.some((b) => b.id === bankId)) throw new ApiError('invalid_bank', 'Choose a bank.');
    const min = Number(iotype === 1 ? OPTIONS.gp_client_income_money_min : OPTIONS.gp_client_expense_money_min);
    if (!(money >= min)) throw new ApiError('invalid_money', 'The amount is below the minimum of ' + min + '.');
    if (iotype === 2) {
      if (money > u.amount) throw new ApiError('not_enough_balance', 'The amount is more than the balance.');
      u.amount -= money; // a withdraw takes the money now; staff pay it out later
    }
    const row = {
      id: nextRequestId++, user_id: u.id, bank_id: bankId, iotype_id: iotype, accnumber: Number(p.accnumber) || 0,
      value: String(p.value || ''), money, description: String(p.description || ''), checked: 0,
      created_at: new Date().toISOString(),
    };
    requests.push(row);
    return ok({ ...gameAmount(u), results: { insertId: row.id } });
  }],
];

function roomRows() {
  return ROOMS.map((r) => ({ ...r, fillup: tables.seatedCount(r.id) }));
}

// A 4x4 grey PNG for the lobby banner (GET /images/banner.png).
const BANNER_PNG = Buffer.from(
  'iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAADklEQVR42mNoQAIMxHEAcFIYAZ6uvm8AAAAASUVORK5CYII=',
  'base64');

async function handle(req, res) {
  // Every response carries the session cookie; a known sid is kept, any other gets a new one.
  let s = sessionOf(req.headers.cookie);
  if (!s) {
    const sid = crypto.randomBytes(16).toString('hex');
    sessions.set(sid, { userId: null });
    s = { sid, session: sessions.get(sid) };
  }
  res.setHeader('Set-Cookie', `sid=${s.sid}; Max-Age=${COOKIE_MAX_AGE}; Path=/`);

  const url = new URL(req.url, 'https://localhost');
  if (req.method === 'GET' && url.pathname === '/images/banner.png') {
    res.writeHead(200, { 'Content-Type': 'image/png', 'Content-Length': BANNER_PNG.length });
    return res.end(BANNER_PNG);
  }

  const send = (status, body) => {
    const text = JSON.stringify(body);
    res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8', 'Content-Length': Buffer.byteLength(text) });
    res.end(text);
  };

  const part = url.pathname.startsWith('/api/') ? url.pathname.slice(5).replace(/\/+$/, '') : null;
  const route = part === null ? null : routes.find(([m, re]) => m === req.method && re.test(part));
  if (!route) return send(404, { success: false, error: 'not_found', message: 'No such API.' });

  try {
    const params = Object.fromEntries(url.searchParams);
    if (req.method === 'POST' || req.method === 'PUT') {
      Object.assign(params, Object.fromEntries(new URLSearchParams(await readBody(req))));
    }
    const user = s.session.userId ? users.get(s.session.userId) || null : null;
    send(200, route[2](params, { session: s.session, user }));
  } catch (e) {
    if (e instanceof ApiError) send(200, { success: false, error: e.code, message: e.message });
    else send(200, { success: false, error: 'server_error', message: String(e && e.message) });
  }
}

// ---------------------------------------------------------------------------------------------
// Start

let tables; // set once socket.io is attached

async function main() {
  const port = Number(process.argv[2] || 0);
  const pems = await selfsigned.generate([{ name: 'commonName', value: '127.0.0.1' }],
    { keySize: 2048, algorithm: 'sha256' });
  const server = https.createServer({ key: pems.private, cert: pems.cert }, (req, res) => {
    handle(req, res).catch(() => res.end());
  });
  const io = new Server(server);
  tables = attachTables(io, { rooms: ROOMS, userOfCookie });

  server.listen(port, '127.0.0.1', () => {
    process.stdout.write(`listening ${server.address().port}\n`);
  });

  const stop = () => {
    io.close();
    server.close();
    process.exit(0);
  };
  process.on('SIGTERM', stop);
  process.on('SIGINT', stop);
  // A parent that gave us a pipe (a test's child process) stops us by closing it. Started from a
  // shell in the background, stdin is /dev/null or a terminal: then only a signal stops us.
  let stdin = null;
  try {
    stdin = fs.fstatSync(0);
  } catch (e) {
    // no stdin at all
  }
  if (stdin && (stdin.isFIFO() || stdin.isSocket())) {
    process.stdin.on('end', stop);
    process.stdin.on('close', stop);
    process.stdin.resume();
  }
}

main().catch((e) => {
  process.stderr.write(String(e && e.stack) + '\n');
  process.exit(1);
});
