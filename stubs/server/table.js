// The socket.io side of the stand-in game server: one nine-seat hold'em table per room, in the
// namespace /room-<id>. The user is known by the `sid` session cookie of the socket's handshake.
// Every event carries one JSON object; field names follow what the Android client reads.
'use strict';

const { shuffledDeck, bestHand, compareScores, handName, wonByKicker } = require('./poker');

const START_DELAY_MS = 1000; // pause before dealing once two players sit
const NEXT_HAND_DELAY_MS = 5000; // pause after a hand, so the client can show the winner

const FOLD = 1, CHECK = 2, CALL = 3, RAISE = 4, ALL_IN = 5; // prepared data's game_action ids
const OBSERVER = 1, WAITING = 2, PLAYING = 3; // state ids

let nextMatchId = 1;

function gmatch(seat) {
  return {
    id: seat.id, user_id: seat.user.id, seat_index: seat.seat_index, state_id: seat.state_id,
    room_id: seat.room_id, user_balance: seat.user_balance,
  };
}

function gplayer(seat) {
  return { username: seat.user.username, customdata: seat.user.customdata };
}

class Table {
  constructor(room, nsp, userOfCookie) {
    this.room = room;
    this.nsp = nsp;
    this.seats = new Array(room.capacity).fill(null); // seat: gmatch fields + user + socketId
    this.hand = null;
    this.counter = 0;
    this.dealer = -1;
    this.startTimer = null;
    nsp.on('connection', (socket) => this.onConnect(socket, userOfCookie(socket.handshake.headers.cookie)));
  }

  // ---- people ----------------------------------------------------------------------------------

  seatedCount() {
    return this.seats.filter(Boolean).length;
  }

  gindexes() {
    return this.seats.map(Boolean);
  }

  seatOf(socket) {
    return this.seats.find((s) => s && s.socketId === socket.id) || null;
  }

  // Sends to every accepted socket of the room (refused ones are never in 'table').
  emit(event, payload) {
    this.nsp.to('table').emit(event, payload);
  }

  game(payload) {
    this.emit('game_play', payload);
  }

  onConnect(socket, user) {
    // state -1: no match for this session (not signed in); 0: the user is already in this room.
    if (!user) return socket.emit('detected', { state: -1 });
    for (const other of this.nsp.sockets.values()) {
      if (other !== socket && other.data.userId === user.id) return socket.emit('detected', { state: 0 });
    }
    socket.data.userId = user.id;
    socket.join('table');
    socket.emit('detected', { gmatch: { seat_index: -1, state_id: OBSERVER, fillup: this.seatedCount() } });

    const obj = (d) => (d && typeof d === 'object' ? d : {});
    socket.on('user_joined', () => this.onUserJoined(socket));
    socket.on('game_state', (d) => this.onSit(socket, user, obj(d)));
    socket.on('game_play', (d) => this.onAction(socket, obj(d)));
    socket.on('room_chat', (d) => this.onChat(socket, user, obj(d)));
    socket.on('disconnect', () => this.onLeave(socket));
  }

  onUserJoined(socket) {
    const gobjects = this.seats.filter(Boolean).map((s) => ({ gplayer: gplayer(s), gmatch: gmatch(s) }));
    socket.emit('user_joined', { gindexes: this.gindexes(), gobjects });
    if (this.hand) socket.emit('game_play', this.roundPassed());
  }

  onSit(socket, user, d) {
    const index = Number(d.seat_index);
    const buyIn = Number(d.user_balance);
    const maxBuyIn = Math.min(user.amount, 5 * this.room.required_balance); // the client's buy-in dialog caps at 5x
    if (this.seatOf(socket)) return;
    if (!Number.isInteger(index) || index < 0 || index >= this.seats.length || this.seats[index]) return;
    if (!(buyIn >= this.room.required_balance && buyIn <= maxBuyIn)) return;

    user.amount -= buyIn;
    const seat = {
      id: nextMatchId++, user, socketId: socket.id, seat_index: index, state_id: WAITING,
      room_id: this.room.id, user_balance: buyIn,
    };
    this.seats[index] = seat;
    this.emit('game_state', { gindexes: this.gindexes(), gplayer: gplayer(seat), gmatch: gmatch(seat) });
    this.maybeStart(START_DELAY_MS);
  }

  onChat(socket, user, d) {
    const message = String(d.message ?? '').trim().slice(0, 200);
    if (!message) return;
    const seat = this.seatOf(socket);
    this.emit('room_chat', { seat_index: seat ? seat.seat_index : -1, id: user.id, name: user.username, message });
  }

  onLeave(socket) {
    const seat = this.seatOf(socket);
    if (!seat) return;
    const hand = this.hand;
    const p = hand && hand.players.find((x) => x.seat === seat && !x.folded);
    if (p) {
      const wasTurn = hand.turn === p.index;
      this.apply(p, FOLD, 0);
      this.advance(p.index, wasTurn);
    }
    this.standUp(seat, false);
  }

  // Frees a seat and returns its chips to the user's amount. A player who lost all chips is also
  // told by a fresh `detected` that they are an observer again.
  standUp(seat, busted) {
    if (this.seats[seat.seat_index] !== seat) return;
    seat.user.amount += seat.user_balance;
    seat.user_balance = 0;
    this.seats[seat.seat_index] = null;
    this.emit('user_left', { seat_index: seat.seat_index });
    const socket = this.nsp.sockets.get(seat.socketId);
    if (busted && socket) {
      socket.emit('detected', { gmatch: { seat_index: -1, state_id: OBSERVER, fillup: this.seatedCount() } });
    }
  }

  // ---- hands -----------------------------------------------------------------------------------

  maybeStart(delay) {
    if (this.hand || this.startTimer) return;
    if (this.seats.filter((s) => s && s.user_balance > 0).length < 2) return;
    this.startTimer = setTimeout(() => {
      this.startTimer = null;
      this.startHand();
    }, delay);
  }

  startHand() {
    const seated = this.seats.filter((s) => s && s.user_balance > 0);
    if (this.hand || seated.length < 2) return;

    const order = seated.map((s) => s.seat_index); // ascending seat order is clockwise
    const after = (i) => order.find((x) => x > i) ?? order[0];
    const dealer = (this.dealer = after(this.dealer));
    const sb = order.length === 2 ? dealer : after(dealer); // heads-up: the dealer posts the small blind
    const bb = after(sb);

    const deck = shuffledDeck();
    const players = seated.map((seat) => ({
      seat, index: seat.seat_index, cards: [deck.pop(), deck.pop()],
      bet: 0, total: 0, folded: false, allIn: false, actionId: 0, actionMoney: 0,
    }));
    const hand = (this.hand = {
      counter: ++this.counter, players, deck, board: [], dealer, sb, bb,
      currentBet: 0, minRaise: this.room.big_blind, toAct: new Set(), turn: -1,
    });
    for (const p of players) p.seat.state_id = PLAYING;

    const sbP = this.player(sb);
    const bbP = this.player(bb);
    this.putChips(sbP, this.room.small_blind);
    this.putChips(bbP, this.room.big_blind);
    for (const p of [sbP, bbP]) p.actionId = p.allIn ? ALL_IN : 0; // a blind is no chosen action
    hand.currentBet = Math.max(sbP.bet, bbP.bet);
    hand.toAct = new Set(players.filter((p) => !p.allIn).map((p) => p.index));
    hand.turn = this.nextToAct(bb);

    this.game({
      gmethod: 'round_begin', counter: hand.counter, changed_indexes: players.map((p) => p.index),
      curr_dealer_index: dealer, curr_smallb_index: sb, curr_bigb_index: bb,
      curr_turn_index: hand.turn >= 0 ? hand.turn : bb,
      user_balance_s: sbP.seat.user_balance, action_id_s: sbP.actionId,
      user_balance_b: bbP.seat.user_balance, action_id_b: bbP.actionId,
    });
    // Each player sees their own cards; everyone else gets "back" for them.
    for (const socket of this.nsp.sockets.values()) {
      if (!socket.data.userId) continue;
      for (const p of players) {
        for (const n of [1, 2]) {
          const card = p.seat.socketId === socket.id ? p.cards[n - 1] : 'back';
          socket.emit('game_play', { gmethod: 'round_user_cards', seat_index: p.index, card_index: n, card_name: card });
        }
      }
    }
    if (this.bettingDone()) this.closeStreet();
  }

  player(index) {
    return this.hand.players.find((p) => p.index === index);
  }

  // Moves chips from the seat to the pot, at most the whole table balance. Returns what moved.
  putChips(p, amount) {
    const put = Math.max(0, Math.min(amount, p.seat.user_balance));
    p.seat.user_balance -= put;
    p.bet += put;
    p.total += put;
    if (p.seat.user_balance <= 0) p.allIn = true;
    return put;
  }

  // The next seat after `from` (clockwise) that still has to act on this street, or -1.
  nextToAct(from) {
    const n = this.seats.length;
    for (let k = 1; k <= n; k++) {
      const p = this.player((from + k) % n);
      if (p && !p.folded && !p.allIn && this.hand.toAct.has(p.index)) return p.index;
    }
    return -1;
  }

  bettingDone() {
    const live = this.hand.players.filter((p) => !p.folded && !p.allIn);
    if (!live.some((p) => this.hand.toAct.has(p.index))) return true;
    return live.length === 1 && live[0].bet >= this.hand.currentBet;
  }

  onAction(socket, d) {
    const hand = this.hand;
    const p = hand && this.player(hand.turn);
    if (!p || p.seat.socketId !== socket.id) return; // not this socket's turn
    const actionId = Number(d.action_id);
    const money = Number(d.money);
    const toCall = hand.currentBet - p.bet;
    if (actionId === CHECK && toCall > 0) return; // cannot check facing a bet
    if (![FOLD, CHECK, CALL, RAISE, ALL_IN].includes(actionId)) return;
    this.apply(p, actionId, Number.isFinite(money) ? money : 0);
    this.advance(p.index, true);
  }

  // Applies one action with the usual rules and tells the room about it (action_manual).
  apply(p, actionId, money) {
    const hand = this.hand;
    const toCall = hand.currentBet - p.bet;
    let put = 0;
    if (actionId === FOLD) {
      p.folded = true;
    } else if (actionId === CALL || actionId === CHECK) {
      if (toCall <= 0) actionId = CHECK;
      else put = this.putChips(p, toCall);
    } else {
      // Raise: money is what the player adds now, at least a minimum raise; All-In: the whole balance.
      const wanted = actionId === ALL_IN ? p.seat.user_balance : Math.max(money, toCall + hand.minRaise);
      put = this.putChips(p, wanted);
      if (p.bet > hand.currentBet) {
        hand.minRaise = Math.max(hand.minRaise, p.bet - hand.currentBet);
        hand.currentBet = p.bet;
        // Everyone else still in with chips has to answer the raise.
        hand.toAct = new Set(hand.players.filter((x) => x !== p && !x.folded && !x.allIn).map((x) => x.index));
      } else if (put > 0) {
        actionId = CALL; // a short all-in that does not reach the current bet
      }
    }
    if (p.allIn && actionId !== FOLD) actionId = ALL_IN;
    p.actionId = actionId;
    p.actionMoney = put;
    hand.toAct.delete(p.index);

    this.game({
      gmethod: 'action_manual', seat_index: p.index, user_balance: p.seat.user_balance, amount: p.seat.user.amount,
      action_id: actionId, action_money: put, collect_money: p.bet, round_money: p.total,
    });
  }

  // After an action: end the hand, close the street, or (if the turn moves) name the next player.
  advance(fromIndex, moveTurn) {
    const hand = this.hand;
    if (hand.players.filter((p) => !p.folded).length === 1) return this.finish();
    if (this.bettingDone()) return this.closeStreet();
    if (moveTurn) {
      hand.turn = this.nextToAct(fromIndex);
      this.game({ gmethod: 'next_player', curr_turn_index: hand.turn });
    }
  }

  dealBoard(count) {
    const hand = this.hand;
    const cards = [];
    for (let i = 0; i < count; i++) {
      const card = hand.deck.pop();
      hand.board.push(card);
      cards.push({ card_index: hand.board.length, card_name: card });
    }
    return cards;
  }

  closeStreet() {
    const hand = this.hand;
    for (const p of hand.players) p.bet = 0;
    hand.currentBet = 0;
    hand.minRaise = this.room.big_blind;
    if (hand.board.length === 5) return this.finish();

    const live = hand.players.filter((p) => !p.folded && !p.allIn);
    if (live.length <= 1) {
      // Nobody can bet any more (all-in): run out the board in one go; the flag tells from where.
      const before = hand.board.length;
      const ground_cards = this.dealBoard(5 - before);
      this.game({ gmethod: 'round_ground_cards', ground_cards, ground0: before === 0, ground3: before === 3, ground4: before === 4 });
      return this.finish();
    }
    const ground_cards = this.dealBoard(hand.board.length === 0 ? 3 : 1);
    this.game({ gmethod: 'round_ground_cards', ground_cards, ground0: false, ground3: false, ground4: false });
    hand.toAct = new Set(live.map((p) => p.index));
    hand.turn = this.nextToAct(hand.dealer);
    this.game({ gmethod: 'next_player', curr_turn_index: hand.turn });
  }

  // Main and side pots from what everyone put in; chips of folded players count but win nothing.
  pots() {
    const { players } = this.hand;
    const inHand = players.filter((p) => !p.folded);
    const levels = [...new Set(inHand.map((p) => p.total))].sort((a, b) => a - b);
    const pots = [];
    let prev = 0;
    for (const level of levels) {
      const amount = players.reduce((sum, p) => sum + Math.max(0, Math.min(p.total, level) - prev), 0);
      pots.push({ amount, eligible: inHand.filter((p) => p.total >= level) });
      prev = level;
    }
    pots[pots.length - 1].amount += players.reduce((sum, p) => sum + Math.max(0, p.total - prev), 0);
    return pots;
  }

  finish() {
    const hand = this.hand;
    const inHand = hand.players.filter((p) => !p.folded);
    const showdown = inHand.length > 1;
    const scores = new Map(inHand.map((p) => [p, showdown ? bestHand([...p.cards, ...hand.board]) : null]));

    const won = new Map(); // player -> chips won, main pot winners first
    let mainWinners = null;
    for (const pot of this.pots()) {
      let winners = pot.eligible;
      if (winners.length > 1) {
        const best = winners.map((p) => scores.get(p)).reduce((a, b) => (compareScores(a, b) >= 0 ? a : b));
        winners = winners.filter((p) => compareScores(scores.get(p), best) === 0);
      }
      if (!mainWinners) mainWinners = winners;
      const share = Math.floor(pot.amount / winners.length);
      winners.forEach((p, i) => {
        const odd = i === 0 ? pot.amount - share * winners.length : 0;
        won.set(p, (won.get(p) || 0) + share + odd);
      });
    }
    this.hand = null;

    for (const p of mainWinners) p.seat.user.wins += 1;
    const players_cards = showdown ? Object.fromEntries(inHand.map((p) => [String(p.seat.id), p.cards])) : {};
    let first = true;
    for (const [p, amount] of won) {
      p.seat.user_balance += amount;
      const score = scores.get(p);
      const runnerUp = showdown
        ? inHand.map((x) => scores.get(x)).filter((s) => compareScores(s, score) < 0)
          .reduce((a, b) => (a && compareScores(a, b) >= 0 ? a : b), null)
        : null;
      this.game({
        gmethod: 'round_end', players_cards, first_winner: first, winner_match: gmatch(p.seat),
        winner_result: { name: showdown ? handName(score) : '', bykicker: showdown && wonByKicker(score, runnerUp) },
        is_winners_draw: mainWinners.length > 1 && mainWinners.includes(p), winner_bet: amount,
      });
      first = false;
    }

    for (const seat of this.seats) if (seat && seat.user_balance <= 0) this.standUp(seat, true);
    this.maybeStart(NEXT_HAND_DELAY_MS);
  }

  // The running hand, for someone who comes in while it is played.
  roundPassed() {
    const hand = this.hand;
    return {
      gmethod: 'round_passed', counter: hand.counter, round_state: 1,
      curr_dealer_index: hand.dealer, curr_smallb_index: hand.sb, curr_bigb_index: hand.bb,
      curr_turn_index: hand.turn >= 0 ? hand.turn : hand.bb,
      rah_list: hand.players.map((p) => ({
        index: p.index, action_id: p.actionId, action_money: p.actionMoney, collect_money: p.bet, round_money: p.total,
      })),
      ground_cards: hand.board.map((card, i) => ({ card_index: i + 1, card_name: card })),
      ground0: false, ground3: false, ground4: false,
    };
  }
}

// One table per room, each in its own namespace /room-<id>.
function attachTables(io, { rooms, userOfCookie }) {
  const tables = new Map(rooms.map((room) => [room.id, new Table(room, io.of('/room-' + room.id), userOfCookie)]));
  return {
    seatedCount: (roomId) => (tables.has(roomId) ? tables.get(roomId).seatedCount() : 0),
  };
}

module.exports = { attachTables };
