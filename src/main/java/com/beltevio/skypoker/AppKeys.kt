/*
 * Central string keys used to store and read the logged user and game data in shared stores such
 * as the memory bag.
 */
package com.beltevio.skypoker

object AppKeys{
    // LOGGED_USER
    val k_logged_user = "logged_user"

    // GAME Keys
    var k_game_request: String = "game_request"
    /**
     * Game keys declared with var can be reassigned at runtime, which changes the key for every
     * reader and writer.
     */
    var k_game_amount: String = "game_amount"
    var k_game_match: String = "game_match"
    var k_game_cashio: String = "game_cashio"
    var k_game_trans: String = "game_trans"
    var k_game_action: String = "game_action"
    var k_game_action_byid: String = "game_action_byid"

    // GAME DATA Keys
    val k_game_bank = "game_bank"
    val k_game_iotype = "game_iotype"

    val k_game_option = "game_option"
    val k_game_option_jackpot_list = "k_game_option_jackpot_list"

    val k_game_roomtype = "game_roomtype"
    val k_game_room = "game_room"
    var k_game_state = "game_state"
}
