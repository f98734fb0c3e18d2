package com.beltevio.skypoker.models

/**
 * One seat's part of the current round: its last action, that action's money, its bet on this street
 * and its total in the round.
 */
class RoundTurnItem(val seatIndex: Int) {
    var actionId = 0
    var actionMoney = 0.0
    var collectMoney = 0.0
    var roundMoney = 0.0
}
