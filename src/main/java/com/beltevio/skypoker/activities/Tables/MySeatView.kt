/*
 * Shows one poker seat at a table: the player's avatar, name, balance, two hole cards, the last
 * action or a chat line, and a bet amount with an action icon drawn next to the seat. After the
 * layout is inflated, initGameState must run first; it binds the child views and starts the seat
 * in the observer state. Server match JSON goes through changeGameState, which picks one of four
 * state methods that set child visibility and reset the per-hand flags. Setters mostly store a
 * value and call invalidate, so onDraw paints from the current fields. A turn countdown, one timer
 * per seat, reports remaining seconds to a listener.
 */
package com.beltevio.skypoker.activities.Tables

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.os.CountDownTimer
import android.text.TextPaint
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

import com.beltevio.skypoker.R
import com.beltevio.skypoker.components.MyImageView
import com.beltevio.skypoker.components.MyStrokeTextView
import com.beltevio.skypoker.libraries.GameBot
import com.beltevio.system.core.OnFireEventListener
import com.beltevio.system.helpers.AppHelper
import com.beltevio.system.helpers.ResourceHelper

import org.json.JSONObject

/**
 * A LinearLayout that also paints on top of its children in onDraw, because setWillNotDraw(false)
 * is called in init.
 */
class MySeatView : LinearLayout {

    companion object {
        /**
         * Shared by every seat. It sets the timer length only when a seat first builds its timer,
         * but startRoundTurnTimer passes the current value to the avatar each time.
         */
        var countDownLimitSecond: Long = 15
    }

    private var gIndex = 0
    private var gDefaultSeat: Drawable? = null
    private var gDefaultAvatar: Drawable? = null
    private var gDealerButtonBmp: Bitmap? = null
    private var gWaitRoundBmp: Bitmap? = null

    private var gCardBackBmp: Bitmap? = null

    private var gEmptyCardBmp: Bitmap? = null

    private var layout_two_cards: View? = null
    private var layout_name_money: View? = null
    private var seat_item_avatar: ImageView? = null
    private var seat_item_action: TextView? = null
    private var seat_item_chat: TextView? = null
    private var seat_item_winner: ImageView? = null
    private var seat_item_balance: TextView? = null
    private var seat_item_name: MyStrokeTextView? = null
    private var seat_item_last_card: ImageView? = null
    private var seat_item_first_card: ImageView? = null

    private var mContext: Context? = null

    private var _seatIsDealer: Boolean = false
    private var _seatIsSmallBlind: Boolean = false
    private var _seatIsBigBlind: Boolean = false
    private var _seatIsWinner: Boolean = false
    private var _seatIsAvailable: Boolean = false
    private var _seatIsPaused: Boolean = false
    private var _seatTag: String = ""
    private var _seatBetText: String = ""
    /**
     * Used as a key into gBetMoneyIcons, so it starts as a key that is present in the map.
     */
    private var _seatBetLastAction: String = "Fold"
    private var _seatBetColor: Int = Color.WHITE
    private var _seatBetTextSize = 0f
    private var _seatStateId: Int = 1
    private var _seatActionFaceState = 0
    private var _seatIsTurnOn: Boolean = false
    private var _seatHasRightCards: Boolean = false
    /**
     * Keys are the exact action strings Fold, Check, Call, Raise and All-In. Any other
     * seatBetLastAction value finds no icon here, and onDraw then skips the bet drawing.
     */
    private val gBetMoneyIcons = HashMap<String, Bitmap>()
    /**
     * Base text size before density scaling. With density 2 it gives a 24px bet text when no size
     * attribute is set.
     */
    private var mTextFontsize = 12
    /**
     * Replaced in init by the real display density. It scales every pixel offset used in drawing.
     */
    private var mDensity = 2.0f
    private var betTextPaint: TextPaint? = null

    /**
     * Outline colour painted under the bet text. It is loaded from colorBlackTrans in init.
     */
    private var mTextDarkColor: Int = Color.WHITE
    private var betTextWidth: Float = 0f
    private var betTextDescent: Float = 0f
    private var roomId: Int = 0
    private var userId: Int = 0

    /**
     * Selects the placement branch in onDraw. A tag not matched there leaves the bet undrawn.
     */
    var seatTag: String
        get() = _seatTag
        set(value) {
            _seatTag = value
            invalidate()
        }

    /**
     * The text is measured again on each change so the stored width and descent match the current
     * string.
     */
    var seatBetText: String
        get() = _seatBetText
        set(value) {
            _seatBetText = value
            invalidateTextPaintAndMeasurements()
            invalidate()
        }

    var seatBetLastAction: String
        get() = _seatBetLastAction
        set(value) {
            _seatBetLastAction = value
            invalidate()
        }

    /**
     * Updates the paint only. Without a call to invalidate, the new colour appears on the next
     * redraw caused by some other change.
     */
    var seatBetColor: Int
        get() = _seatBetColor
        set(value) {
            _seatBetColor = value
            invalidateTextPaintAndMeasurements()
        }

    var seatBetTextSize: Float
        get() = _seatBetTextSize
        set(value) {
            _seatBetTextSize = value
            invalidateTextPaintAndMeasurements()
        }


    var seatIsWinner: Boolean
        get() = _seatIsWinner
        set(value) {
            _seatIsWinner = value
            //Show or hide this winner icon if the value changed.
            val winnerImageView = findViewById<View>(R.id.seat_item_winner)
            winnerImageView.visibility = if(_seatIsWinner) View.VISIBLE else View.GONE
            winnerImageView.invalidate()
            invalidate()
        }

    var seatIsDealer: Boolean
        get() = _seatIsDealer
        set(value) {
            _seatIsDealer = value
            invalidate()
        }

    var seatIsSmallBlind: Boolean
        get() = _seatIsSmallBlind
        set(value) {
            _seatIsSmallBlind = value
            invalidate()
        }

    var seatIsBigBlind: Boolean
        get() = _seatIsBigBlind
        set(value) {
            _seatIsBigBlind = value
            invalidate()
        }

    var seatHasRightCards: Boolean
        get() = _seatHasRightCards
        set(value) {
            _seatHasRightCards = value
            invalidate()
        }

    var seatIsAvailable: Boolean
        get() = _seatIsAvailable
        set(value) {
            _seatIsAvailable = value
            invalidate()
        }

    var seatIsPaused: Boolean
        get() = _seatIsPaused
        set(value) {
            _seatIsPaused = value
            invalidate()
        }

    var seatStateId: Int
        get() = _seatStateId
        set(value) {
            _seatStateId = value
            invalidate()
        }

    /**
     * Setting true restarts the countdown and marks the seat as waiting for action (face state 1).
     * Setting false stops the countdown and resets the face to 0, unless the face already shows
     * the fold state 2.
     */
    var seatIsTurnOn: Boolean
        get() = _seatIsTurnOn
        set(value) {
            _seatIsTurnOn = value
            if(_seatIsTurnOn) {
                startRoundTurnTimer()
                seatActionFaceState = 1
            } else {
                stopRoundTurnTimer()
                if(seatActionFaceState != 2)  seatActionFaceState = 0 //2 is folded because we don't need to clear when it was user fold action.
            }
            invalidate()
        }

    var seatActionFaceState: Int
        get() = _seatActionFaceState
        set(value) {
            _seatActionFaceState = value
            //0: no turn, no fold action , 1: turn and waiting for action , 2: fold action.
            if(_seatActionFaceState == 1) {
                var myDrawable = ContextCompat.getDrawable(getContext(), R.drawable.selector_seat_box_bordered_bg_turn)
                layout_name_money?.setBackground(myDrawable)
            }
            else if(_seatActionFaceState == 2) {
                var myDrawable = ContextCompat.getDrawable(getContext(), R.drawable.selector_seat_box_bordered_bg_fold)
                layout_name_money?.setBackground(myDrawable)
            }
            else {
                var myDrawable = ContextCompat.getDrawable(getContext(), R.drawable.selector_seat_box_bordered_bg)
                layout_name_money?.setBackground(myDrawable)
            }
            invalidate()
        }

    private var countDownTimer: CountDownTimer? = null

    /**
     * Called on every countdown tick with the seconds left while the turn is on, and with 0 when
     * the countdown finishes.
     */
    internal var onTurnTimeIsOverEvent: OnFireEventListener? = null

    private var seatDrawable: Drawable? = null

    /**
     * Sets the listener that receives the countdown seconds and the final 0.
     */
    fun setOnTurnTimeIsOverEvent(event: OnFireEventListener )
    {
        onTurnTimeIsOverEvent = event
    }

    constructor(context: Context) : super(context) {
        init(context,null,0)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init(context, attrs, defStyle)
    }

    private fun init(context: Context, attrs: AttributeSet?, defStyle: Int ) {

        // Without this, a LinearLayout skips onDraw and the bet and badge overlays would never
        // appear.
        setWillNotDraw(false) //This view draws its own content.

        mContext = context
        mDensity = context.resources.displayMetrics.density

        // The waiting badge is loaded with the helper's default scale, and the card images below
        // with a scale of 3.
        gWaitRoundBmp = ResourceHelper.getBitmapFromAssetWithScale("images/iwaiting1.png", context.assets)
        gDealerButtonBmp = ResourceHelper.getBitmapFromAsset("images/idealer1.png", context.assets)
        var fold_bmp = ResourceHelper.getBitmapFromAsset("images/imoney_fold.png", context.assets)
        var check_bmp = ResourceHelper.getBitmapFromAsset("images/imoney_check.png", context.assets)
        var call_bmp = ResourceHelper.getBitmapFromAsset("images/imoney_call.png", context.assets)
        var raise_bmp = ResourceHelper.getBitmapFromAsset("images/imoney_raise.png", context.assets)
        var allin_bmp = ResourceHelper.getBitmapFromAsset("images/imoney_all-in.png", context.assets)


        gBetMoneyIcons["Fold"] = fold_bmp
        gBetMoneyIcons["Check"] = check_bmp
        gBetMoneyIcons["Call"] = call_bmp
        gBetMoneyIcons["Raise"] = raise_bmp
        gBetMoneyIcons["All-In"] = allin_bmp


        gEmptyCardBmp = ResourceHelper.getBitmapFromAssetWithScale("images/cards/empty_card.png", context.assets, 3f, 3f)
        gCardBackBmp = ResourceHelper.getBitmapFromAssetWithScale("images/cards/card_back.png", context.assets, 3f, 3f)


        // Load attributes
        val a = context.obtainStyledAttributes(
                attrs, R.styleable.MySeatView, defStyle, 0)

        // getString returns null when the attribute is absent, as in a view built in code; the
        // field values then stay.
        _seatTag = a.getString(R.styleable.MySeatView_seatTag) ?: _seatTag
        _seatBetText = a.getString(R.styleable.MySeatView_seatBetText) ?: _seatBetText
        // Falls back to the current getter values, so a missing attribute keeps the field's
        // starting value.
        _seatBetColor = a.getColor(R.styleable.MySeatView_seatBetTextColor, seatBetColor)
        _seatBetTextSize = a.getDimension(R.styleable.MySeatView_seatBetTextSize, seatBetTextSize)
        _seatIsWinner = a.getBoolean(R.styleable.MySeatView_seatIsWinner, seatIsWinner)
        _seatIsDealer = a.getBoolean(R.styleable.MySeatView_seatIsDealer, seatIsDealer)
        _seatHasRightCards = a.getBoolean(R.styleable.MySeatView_seatHasRightCards, seatHasRightCards)

        if (a.hasValue(R.styleable.MySeatView_seatDrawable)) {
            seatDrawable = a.getDrawable(
                    R.styleable.MySeatView_seatDrawable)
            // Setting the callback lets the drawable ask this view to redraw when the drawable
            // changes.
            seatDrawable?.callback = this
        }

        // The TypedArray must be recycled after all attributes are read. The drawable obtained
        // above stays usable.
        a.recycle()

        // set up a default TextPaint object
        val tp = TextPaint()
        tp.flags = Paint.ANTI_ALIAS_FLAG
        tp.textAlign = Paint.Align.LEFT
        betTextPaint = tp

        // The trailing semicolon is legal in Kotlin and has no effect.
        mTextDarkColor = ResourcesCompat.getColor(resources, R.color.colorBlackTrans, null);

        // Update TextPaint and text measurements from attributes
        invalidateTextPaintAndMeasurements()
    }

    /**
     * Brings the bet paint in line with the current size, colour and text, and stores the text
     * width and the bottom font metric.
     */
    private fun invalidateTextPaintAndMeasurements() {

        // This goes through the setter, which calls this method again. The size is no longer 0 by
        // then, so the recursion stops after one level; for example 12 × 2.0 gives 24px.
        if (seatBetTextSize == 0f) seatBetTextSize = (mTextFontsize * mDensity)

        betTextPaint?.let { tp ->
            val stroke_width = ((2*mDensity) + 0.5).toFloat()
            tp.strokeJoin = Paint.Join.ROUND
            tp.strokeMiter = stroke_width
            tp.strokeWidth = stroke_width
            tp.textSize = seatBetTextSize
            tp.color = seatBetColor
            betTextWidth = tp.measureText(seatBetText)
            val fm = tp.fontMetrics
            betTextDescent = fm.bottom
        }
    }

    /**
     * Draws the bet text twice at the same baseline: first as a dark stroke, then filled in the
     * bet colour on top, which gives outlined text. The paint is left in FILL style afterwards. It
     * needs init to have created betTextPaint.
     */
    private fun canvasDrawText(canvas: Canvas, x: Float, y: Float)
    {
        val stroke_shadow_width = (1*mDensity)

        betTextPaint?.setStyle(Paint.Style.STROKE)
        betTextPaint?.setColor(mTextDarkColor)
        canvas.drawText(seatBetText, x + stroke_shadow_width, y, betTextPaint!!)

        betTextPaint?.setStyle(Paint.Style.FILL)
        betTextPaint?.setColor(seatBetColor)
        canvas.drawText(seatBetText, x + stroke_shadow_width, y, betTextPaint!!)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Until initGameState binds the avatar, nothing is painted, because every position below
        // depends on the avatar size.
        if(seat_item_avatar == null) return;

        var action_bitmap = gBetMoneyIcons[seatBetLastAction]
        // The bet is drawn only for a seat that is occupied, holds a non-empty bet string, and
        // whose last action has an icon.
        if(seatIsAvailable && seatBetText.length > 0 && action_bitmap != null) {
            var avatarWidth = seat_item_avatar!!.width

            // With density 2 this is 6.5px; several seats place the text baseline at twice this,
            // 13px.
            var ofs_default = (3 * mDensity + 0.5).toFloat()

            var iconSize = (13 * mDensity + 0.5).toFloat()
            // Distance of the bet icon to the left of the bet text.
            var iconOffset = (15 * mDensity + 0.5).toFloat()

            // In every branch, ofsX and ofsY are the text start and baseline. The icon sits
            // iconOffset to the left of ofsX, and its top is one text size above the baseline. For
            // example, with SB, width 200, density 2 and text size 24, the icon rect is 169.5..196
            // by -11..15.5.
            var destRect: RectF
            var ofsX: Float
            var ofsY: Float
            when(seatTag){
                "SB" -> {
                    ofsX = width.toFloat()
                    ofsY = ofs_default * 2

                    destRect = RectF(ofsX - iconOffset, ofsY - seatBetTextSize, ofsX - iconOffset + iconSize, ofsY - seatBetTextSize + iconSize)

                    canvasDrawText(canvas, ofsX, ofsY)
                    canvas.drawBitmap(action_bitmap, null, destRect, null)
                }
                "BB" -> {
                    // The division is integer division before toFloat, so an avatar 101px wide
                    // adds 50, not 50.5.
                    ofsX = (width + avatarWidth / 2).toFloat()
                    ofsY = avatarWidth.toFloat()

                    destRect = RectF(ofsX - iconOffset, ofsY - seatBetTextSize, ofsX - iconOffset + iconSize, ofsY - seatBetTextSize + iconSize)

                    canvasDrawText(canvas, ofsX, ofsY)
                    canvas.drawBitmap(action_bitmap, null, destRect, null)
                }
                "BTN" -> {
                    ofsX = avatarWidth.toFloat()
                    ofsY = -1 * ofs_default

                    destRect = RectF(ofsX - iconOffset, ofsY - seatBetTextSize, ofsX - iconOffset + iconSize, ofsY - seatBetTextSize + iconSize)

                    canvasDrawText(canvas, ofsX, ofsY)
                    canvas.drawBitmap(action_bitmap, null, destRect, null)
                }
                "UTG" -> {
                    ofsX = (width + avatarWidth / 2).toFloat()
                    ofsY = avatarWidth.toFloat()

                    destRect = RectF(ofsX - iconOffset, ofsY - seatBetTextSize, ofsX - iconOffset + iconSize, ofsY - seatBetTextSize + iconSize)

                    canvasDrawText(canvas, ofsX, ofsY)
                    canvas.drawBitmap(action_bitmap, null, destRect, null)
                }
                "UTG1" -> {
                    ofsX = (width - avatarWidth).toFloat()
                    // The baseline lies one text size below the view's own bottom, so the text
                    // falls outside this view's own bounds.
                    ofsY = height + seatBetTextSize

                    destRect = RectF(ofsX - iconOffset, ofsY - seatBetTextSize, ofsX - iconOffset + iconSize, ofsY - seatBetTextSize + iconSize)

                    canvasDrawText(canvas, ofsX, ofsY)
                    canvas.drawBitmap(action_bitmap, null, destRect, null)
                }
                "UTG2" -> {
                    ofsX = avatarWidth.toFloat()
                    ofsY = height + seatBetTextSize

                    destRect = RectF(ofsX - iconOffset, ofsY - seatBetTextSize, ofsX - iconOffset + iconSize, ofsY - seatBetTextSize + iconSize)

                    canvasDrawText(canvas, ofsX, ofsY)
                    canvas.drawBitmap(action_bitmap, null, destRect, null)
                }
                "HJ" -> {
                    ofsY = avatarWidth.toFloat()
                    // Negative x places the text left of the view. For a 100px avatar the result
                    // is -(100 - 25) = -75.
                    ofsX = -1 * (ofsY - avatarWidth / 4)

                    destRect = RectF(ofsX - iconOffset, ofsY - seatBetTextSize, ofsX - iconOffset + iconSize, ofsY - seatBetTextSize + iconSize)

                    canvasDrawText(canvas, ofsX, ofsY)
                    canvas.drawBitmap(action_bitmap, null, destRect, null)
                }
                "LJ" -> {
                    ofsY = avatarWidth.toFloat()
                    ofsX = -1 * (ofsY - avatarWidth / 4)

                    destRect = RectF(ofsX - iconOffset, ofsY - seatBetTextSize, ofsX - iconOffset + iconSize, ofsY - seatBetTextSize + iconSize)

                    canvasDrawText(canvas, ofsX, ofsY)
                    canvas.drawBitmap(action_bitmap, null, destRect, null)
                }
                "CO" -> {
                    ofsX = 0f
                    ofsY = ofs_default * 2

                    destRect = RectF(ofsX - iconOffset, ofsY - seatBetTextSize, ofsX - iconOffset + iconSize, ofsY - seatBetTextSize + iconSize)

                    canvasDrawText(canvas, ofsX, ofsY)
                    canvas.drawBitmap(action_bitmap, null, destRect, null)
                }
            }
        }

        // Badge geometry in pixels converted from dp. The badge is 25dp square and overhangs one
        // side of the view by 15dp.
        val badgeSize = AppHelper.getPx(resources, 25) //25dp
        val badgeOverhang = AppHelper.getPx(resources, 15) //15dp
        val badgeInset = AppHelper.getPx(resources, 10) //10dp

        var badgeBmp: Bitmap? = null
        // The waiting state takes priority, so a waiting dealer shows the waiting badge instead of
        // the dealer button.
        if(seatStateId == GameBot.state_waiting ) {
            badgeBmp = gWaitRoundBmp
        }
        else if(seatIsDealer) {
            badgeBmp = gDealerButtonBmp
        }

        if(badgeBmp != null) {
            // A seat with right-hand cards gets the badge on its left edge, from -15dp to 10dp.
            // Otherwise the badge goes on its right edge, from width-10dp to width+15dp. Both sit
            // 30dp above the avatar's bottom.
            if(seatHasRightCards) {
                var ofsY = seat_item_avatar!!.height - AppHelper.getPx(resources, 30)
                canvas.drawBitmap(badgeBmp, null, Rect(-badgeOverhang,
                        ofsY,
                        -badgeOverhang + badgeSize,
                        ofsY + badgeSize), null)
            }
            else {
                var ofsY = seat_item_avatar!!.height - AppHelper.getPx(resources, 30)
                canvas.drawBitmap(badgeBmp, null, Rect(width - badgeInset,
                        ofsY,
                        width + badgeOverhang,
                        ofsY + badgeSize), null)
            }
        }
    }

    fun setOnClickToSeatEvent(event: OnFireEventListener )
    {
        onClickToSeatEvent = event
    }

    /**
     * Must run once after the child views exist. It looks them up by id, wires the avatar click to
     * report this seat's index, and resets the seat to the observer state.
     */
    fun initGameState(index: Int, defaultSeat: Drawable, defaultAvatar: Drawable)
    {
        gIndex = index

        gDefaultSeat = defaultSeat
        gDefaultAvatar = defaultAvatar

        layout_two_cards = findViewById<View>(R.id.layout_two_cards)
        layout_name_money = findViewById<View>(R.id.layout_name_money)
        seat_item_avatar = findViewById<ImageView>(R.id.seat_item_avatar)
        seat_item_action = findViewById<TextView>(R.id.seat_item_action)
        seat_item_chat = findViewById<TextView>(R.id.seat_item_chat)
        seat_item_winner = findViewById<ImageView>(R.id.seat_item_winner)
        seat_item_balance = findViewById<TextView>(R.id.seat_item_balance)
        seat_item_name = findViewById<MyStrokeTextView>(R.id.seat_item_name)
        seat_item_first_card = findViewById<ImageView>(R.id.seat_item_first_card)
        seat_item_last_card = findViewById<ImageView>(R.id.seat_item_last_card)

        seat_item_avatar?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The index captured here is the one passed to this call, and the clicked view is
                // forwarded as is.
                onClickToSeatEvent?.onFire(v!!, index)
            }
        })

        changeGameStateObserver()
    }

    private var onClickToSeatEvent: OnFireEventListener? = null

    /**
     * Reads room_id, user_id, state_id and user_balance with JSONObject getters, which throw
     * JSONException when a key is absent or cannot be converted. After that it loads the avatar,
     * name and balance, then applies the state's view layout.
     */
    public fun changeGameState(name: String, avatar_name: String, gmatch: JSONObject)
    {
        roomId = gmatch.getInt("room_id")
        userId = gmatch.getInt("user_id")
        // The setter triggers a redraw, so the waiting badge in onDraw follows this value even
        // before the matching state method runs.
        seatStateId = gmatch.getInt("state_id")
        if(!AppHelper.isEmpty(avatar_name)) {
            // If the named asset is not found, the default avatar is shown.
            var avatar_stream = ResourceHelper.getExistsAsset(mContext!!.assets, "images/avatars", avatar_name)
            if(avatar_stream != null)
            {
                // use closes the asset stream after the drawable is decoded from it.
                seat_item_avatar?.setImageDrawable(avatar_stream.use { Drawable.createFromStream(it, null) })
            }
            else seat_item_avatar?.setImageDrawable(gDefaultAvatar)
        }
        else
        {
            seat_item_avatar?.setImageDrawable(gDefaultAvatar)
        }

        seat_item_name?.setText(name)

        //Format & display the balance number.
        val balance = gmatch.getDouble("user_balance")
        val formattedBalance = AppHelper.formatMoney(balance)

        seat_item_balance?.setText(formattedBalance)

        // Any other state id keeps the id but leaves the views as they were.
        when(seatStateId)
        {
            GameBot.state_waiting -> {
                changeGameStateWaiting()
            }
            GameBot.state_observer -> {
                changeGameStateObserver()
            }
            GameBot.state_playing -> {
                changeGameStatePlaying()
            }
            GameBot.state_paused -> {
                changeGameStatePaused()
            }
        }

    }

    /**
     * A seated but paused player: the name-money layout is hidden, both card slots show the
     * empty-card image, and the per-hand markers and bet are cleared.
     */
    public fun changeGameStatePaused()
    {
        seatStateId = GameBot.state_paused
        // Tag 1 marks an occupied seat, against 0 in the observer state, for any code that reads
        // the avatar tag.
        seat_item_avatar?.setTag(1)
        layout_name_money?.visibility = View.GONE
        seat_item_name?.visibility = View.VISIBLE
        seat_item_balance?.visibility = View.VISIBLE
        seat_item_action?.visibility = View.GONE
        layout_two_cards?.visibility = View.VISIBLE
        seat_item_first_card?.visibility = View.VISIBLE
        seat_item_last_card?.visibility = View.VISIBLE
        seat_item_first_card?.setImageBitmap(gEmptyCardBmp)
        seat_item_last_card?.setImageBitmap(gEmptyCardBmp)

        seatIsDealer = false
        seatIsWinner = false
        seatBetText = ""
        // Available stays true, so a bet could still be drawn once one is set.
        seatIsAvailable = true
        seatIsPaused = true

        invalidate()
    }


    /**
     * Unlike the other state methods, this leaves cards, bet text, dealer and winner untouched, so
     * it can be applied mid-hand without wiping what is shown.
     */
    public fun changeGameStatePlaying()
    {
        seatStateId = GameBot.state_playing
        seat_item_avatar?.setTag(1)
        layout_name_money?.visibility = View.VISIBLE
        seat_item_name?.visibility = View.VISIBLE
        seat_item_balance?.visibility = View.VISIBLE
        seat_item_action?.visibility = View.VISIBLE
        layout_two_cards?.visibility = View.VISIBLE
        seat_item_first_card?.visibility = View.VISIBLE
        seat_item_last_card?.visibility = View.VISIBLE

        seatIsAvailable = true
        seatIsPaused = false

        invalidate()
    }

    /**
     * A seated player waiting for the next hand: no cards, no action text, and cleared per-hand
     * markers. onDraw shows the waiting badge for this state.
     */
    public fun changeGameStateWaiting()
    {
        seatStateId = GameBot.state_waiting
        seat_item_avatar?.setTag(1)
        layout_name_money?.visibility = View.VISIBLE
        seat_item_name?.visibility = View.VISIBLE
        seat_item_balance?.visibility = View.VISIBLE
        seat_item_action?.visibility = View.GONE
        layout_two_cards?.visibility = View.GONE
        seat_item_first_card?.visibility = View.GONE
        seat_item_last_card?.visibility = View.GONE
        seat_item_first_card?.setImageBitmap(gEmptyCardBmp)
        seat_item_last_card?.setImageBitmap(gEmptyCardBmp)

        seatIsDealer = false
        seatIsWinner = false
        seatBetText = ""
        seatIsAvailable = true
        seatIsPaused = false

        invalidate()
    }

    /**
     * An empty seat: the avatar shows the default seat background with a bordered selector image,
     * and every player view is hidden.
     */
    public fun changeGameStateObserver()
    {
        seatStateId = GameBot.state_observer
        var myActiveDrawable = ContextCompat.getDrawable(context, R.drawable.selector_seat_img_bordered_bg)
        seat_item_avatar?.setBackground(gDefaultSeat)
        seat_item_avatar?.setImageDrawable(myActiveDrawable)
        seat_item_avatar?.setTag(0)
        layout_name_money?.visibility = View.GONE
        seat_item_name?.visibility = View.GONE
        seat_item_balance?.visibility = View.GONE
        seat_item_action?.visibility = View.GONE
        layout_two_cards?.visibility = View.GONE
        seat_item_first_card?.visibility = View.GONE
        seat_item_last_card?.visibility = View.GONE

        seatIsDealer = false
        seatIsWinner = false
        seatBetText = ""
        // With available false, onDraw skips the bet even if text is set later.
        seatIsAvailable = false
        seatIsPaused = false

        invalidate()
    }

    /**
     * For the local player, it loads the face image for card_name, so a name x reads
     * images/cards/card_x.png. Index 1 fills the first slot and lifts the cards into the showing
     * position; any other index fills the last slot. For other players, both slots show card backs
     * whatever the index.
     */
    public fun setPlayerHandCards(card_index: Int, card_name: String , iam: Boolean)
    {


        if(iam) {
            var card_filename = "images/cards/card_" + card_name + ".png"
            var cardBmp = ResourceHelper.getBitmapFromAssetWithScale(card_filename, context.assets, 3f, 3f)
            if (card_index == 1) {
                seat_item_first_card?.setImageBitmap(cardBmp)
                cardsPositionForShowing();
            } else {
                seat_item_last_card?.setImageBitmap(cardBmp)
            }

            invalidate()
        }
        else {
            seat_item_first_card?.setImageBitmap(gCardBackBmp)
            seat_item_last_card?.setImageBitmap(gCardBackBmp)
        }
    }


    public fun setUserBalanceAndBetValue( user_balance: Double, bet : Double, action: String = "" )
    {
        // Any reported bet ends this seat's countdown. seatIsTurnOn itself is not changed here.
        stopRoundTurnTimer()

        //Display the bet & money when the value was above 0.
        if (bet > 0.0) {
            val formattedBetMoney = AppHelper.formatMoney(bet)
            seatBetText = formattedBetMoney
        }
        else {//Clear out the old money on table.
            // A zero or negative bet clears the amount, so onDraw draws nothing for it.
            seatBetText = ""
        }

        //Display the action text.
        seat_item_action?.setText(action)
        seat_item_action?.setVisibility( View.VISIBLE )
        // The action line and chat line share the seat, so showing one hides the other.
        seat_item_chat?.setVisibility( View.GONE )
        //Display the balance text.
        val formattedBalance = AppHelper.formatMoney(user_balance)
        seat_item_balance?.setText(formattedBalance)

        // An empty action falls back to Fold, so a positive bet with no action is drawn with the
        // fold icon.
        if (action.length > 0) seatBetLastAction = action
        else seatBetLastAction = "Fold"

        invalidate()
    }

    public fun setUserChatMessage(msg: String="")
    {
        // Keeps at most the first 30 UTF-16 characters, so a 45-character message shows its first
        // 30.
        var chat_msg = if(msg.length > 30) msg.substring(0,30) else msg

        seat_item_chat?.setText(chat_msg)
        seat_item_chat?.setVisibility(View.VISIBLE)
        seat_item_action?.setVisibility(View.GONE)

        invalidate()
    }

    /**
     * Moves the card row down to a 16dp top margin. The cast throws if initGameState has not bound
     * layout_two_cards or if its params lack margins. Assigning the params back makes the new
     * margin take effect.
     */
    public fun cardsPositionForSetting()
    {
        var lp = layout_two_cards?.layoutParams as ViewGroup.MarginLayoutParams
        lp.topMargin = AppHelper.getPx(context.resources, 16)
        layout_two_cards!!.layoutParams = lp
        layout_two_cards!!.invalidate()
    }

    /**
     * The counterpart to cardsPositionForSetting: a 1dp top margin, used once the first face card
     * is set.
     */
    public fun cardsPositionForShowing()
    {
        val lp = layout_two_cards?.layoutParams as ViewGroup.MarginLayoutParams
        lp.topMargin = AppHelper.getPx(context.resources, 1)
        layout_two_cards!!.layoutParams = lp
        layout_two_cards!!.invalidate()
    }

    fun stopRoundTurnTimer()
    {
        // Cancels the shared timer and stops the avatar's own display when the avatar is a
        // MyImageView.
        singletonCountDownTimer().cancel()
        (seat_item_avatar as? MyImageView)?.stop()
    }

    override fun onDetachedFromWindow()
    {
        super.onDetachedFromWindow()
        // Stops the countdown so no ticks reach the listener after the seat leaves the window.
        stopRoundTurnTimer()
    }

    fun startRoundTurnTimer()
    {
        // Cancelling before starting makes every call restart from the full duration, not continue
        // the running count.
        singletonCountDownTimer().cancel()
        singletonCountDownTimer().start()
        (seat_item_avatar as? MyImageView)?.start(countDownLimitSecond)
    }


    /**
     * Builds the timer only once for each seat and reuses it afterwards, so its length stays the
     * countDownLimitSecond value at first use; for example 15 gives 15000 ms with a tick every
     * 1000 ms.
     */
    fun singletonCountDownTimer(): CountDownTimer{
        if(countDownTimer == null){
            countDownTimer =  object: CountDownTimer(1000 * countDownLimitSecond, 1000){
                //milliseconds
                override fun onTick(millisUntilFinished: Long) {
                    if( seatIsTurnOn ) {
                            // Rounds down to whole seconds, so 14980 ms left reports 14.
                            var seconds = Math.floor(millisUntilFinished.toDouble() / 1000).toInt()
                            onTurnTimeIsOverEvent?.onFire(this@MySeatView, seconds)
                    }
                }

                override fun onFinish() {
                    // Fires even when the turn is no longer on, unlike onTick.
                    onTurnTimeIsOverEvent?.onFire(this@MySeatView, 0)
                }
            }
        }
        return countDownTimer!!
    }

}
