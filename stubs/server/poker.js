// Cards, a crypto-shuffled deck and a 7-card hand evaluator for the stand-in game server.
// A card is two characters: rank "23456789tjqka" then suit "cdhs", e.g. "ah", "tc", "2d".
'use strict';

const crypto = require('crypto');

const RANKS = '23456789tjqka';
const SUITS = 'cdhs';

const HAND_NAMES = [
  'high_card', 'one_pair', 'two_pair', 'three_of_a_kind', 'straight',
  'flush', 'full_house', 'four_of_a_kind', 'straight_flush',
];
// How many leading ranks after the category make the hand itself; the ranks after them are kickers.
const MADE_RANKS = [1, 1, 2, 1, 1, 5, 2, 1, 1];

function shuffledDeck() {
  const deck = [];
  for (const r of RANKS) for (const s of SUITS) deck.push(r + s);
  for (let i = deck.length - 1; i > 0; i--) {
    const j = crypto.randomInt(i + 1);
    [deck[i], deck[j]] = [deck[j], deck[i]];
  }
  return deck;
}

// Score of exactly five cards: [category, ...ranks in order of importance]; a higher array wins.
function scoreFive(cards) {
  const ranks = cards.map((c) => RANKS.indexOf(c[0])).sort((a, b) => b - a);
  const flush = cards.every((c) => c[1] === cards[0][1]);

  const unique = [...new Set(ranks)];
  let straightHigh = -1;
  if (unique.length === 5) {
    if (unique[0] - unique[4] === 4) straightHigh = unique[0];
    else if (unique.join(',') === '12,3,2,1,0') straightHigh = 3; // A-2-3-4-5, five high
  }

  // Group ranks by count, bigger groups first, then higher ranks first.
  const counts = new Map();
  for (const r of ranks) counts.set(r, (counts.get(r) || 0) + 1);
  const groups = [...counts.entries()].sort((a, b) => b[1] - a[1] || b[0] - a[0]);
  const byGroup = groups.map((g) => g[0]);
  const shape = groups.map((g) => g[1]).join('');

  if (straightHigh >= 0 && flush) return [8, straightHigh];
  if (shape === '41') return [7, ...byGroup];
  if (shape === '32') return [6, ...byGroup];
  if (flush) return [5, ...ranks];
  if (straightHigh >= 0) return [4, straightHigh];
  if (shape === '311') return [3, ...byGroup];
  if (shape === '221') return [2, ...byGroup];
  if (shape === '2111') return [1, ...byGroup];
  return [0, ...ranks];
}

function compareScores(a, b) {
  for (let i = 0; i < Math.max(a.length, b.length); i++) {
    const d = (a[i] ?? -1) - (b[i] ?? -1);
    if (d !== 0) return d;
  }
  return 0;
}

// Best five of the given (up to seven) cards.
function bestHand(cards) {
  let best = null;
  const n = cards.length;
  for (let a = 0; a < n; a++) for (let b = a + 1; b < n; b++) for (let c = b + 1; c < n; c++)
    for (let d = c + 1; d < n; d++) for (let e = d + 1; e < n; e++) {
      const score = scoreFive([cards[a], cards[b], cards[c], cards[d], cards[e]]);
      if (!best || compareScores(score, best) > 0) best = score;
    }
  return best;
}

function handName(score) {
  if (score[0] === 8 && score[1] === RANKS.indexOf('a')) return 'royal_flush';
  return HAND_NAMES[score[0]];
}

// True when the winning hand beat the runner-up only on kickers: same category, same made ranks.
function wonByKicker(winner, runnerUp) {
  if (!runnerUp || compareScores(winner, runnerUp) === 0) return false;
  const made = 1 + MADE_RANKS[winner[0]];
  return winner.slice(0, made).join(',') === runnerUp.slice(0, made).join(',');
}

module.exports = { shuffledDeck, bestHand, compareScores, handName, wonByKicker };
