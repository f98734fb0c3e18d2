package com.beltevio.system.helpers

import android.content.Context
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RoundRectShape
import android.util.TypedValue
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.ImageView
import android.widget.Spinner
import android.widget.SpinnerAdapter
import android.widget.TextView

import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.beltevio.skypoker.R
import com.beltevio.system.data.MapEntity

object ViewHelper {
    /**
     * Removes the left margin of all children of the given ViewGroup recursively.
     *
     * @param vg The ViewGroup whose children's left margins should be removed. This function
     *           modifies the LayoutParams of child views if they are MarginLayoutParams.
     */
    fun trimChildMargins(vg: ViewGroup) {
        // Depth first: a nested group's own children are trimmed before its margin is. Only
        // children are touched; vg keeps its own margins.
        val childCount = vg.childCount
        for (i in 0 until childCount) {
            val childView = vg.getChildAt(i)
            if (childView is ViewGroup) {
                trimChildMargins(childView)
            }
            val lp = childView.layoutParams
            if (lp is ViewGroup.MarginLayoutParams) {
                // The params object is edited in place with no requestLayout, so the change shows
                // at the next layout pass.
                lp.leftMargin = 0
            }
        }
    }

    /**
     * Generates a background for a view: a shape with specified corner radius,
     * background color, and a distinct shadow (color and gravity) set programmatically.
     *
     * @param view The view whose background is being generated; its context is used to resolve
     *             resources and its layer type is switched to software rendering for the shadow.
     * @param backgroundColor Color resource id for the fill of the shape.
     * @param cornerRadius Dimension resource id for the corner radius.
     * @param shadowColor Color resource id for the shadow.
     * @param elevation Dimension resource id for the elevation (used to calculate shadow padding).
     * @param shadowGravity Gravity value from Gravity class for shadow placement.
     * @return A Drawable representing the background with a shadow.
     */
    fun generateBackgroundWithShadow(
        view: View,
        backgroundColor: Int,
        cornerRadius: Int,
        shadowColor: Int,
        elevation: Int,
        shadowGravity: Int
    ): Drawable {
        val cornerRadiusValue = view.context.resources.getDimension(cornerRadius)
        // Truncated to whole pixels. The padding, shadow offset and insets below all use this
        // integer.
        val elevationValue = view.context.resources.getDimension(elevation).toInt()
        val shadowColorValue = ContextCompat.getColor(view.context, shadowColor)
        val backgroundValue = ContextCompat.getColor(view.context, backgroundColor)
        // RoundRectShape takes eight radii, an x and y pair per corner, clockwise from top-left.
        val cornerEdges = floatArrayOf(
            cornerRadiusValue, cornerRadiusValue, // Top-left
            cornerRadiusValue, cornerRadiusValue, // Top-right
            cornerRadiusValue, cornerRadiusValue, // Bottom-right
            cornerRadiusValue, cornerRadiusValue  // Bottom-left
        )
        val shapePaint = Paint()
        shapePaint.style = Paint.Style.FILL
        shapePaint.setShadowLayer(cornerRadiusValue, 0f, 0f, 0)
        val shapeDrawable = ShapeDrawable()
        val padding = Rect()
        padding.left = elevationValue
        padding.right = elevationValue
        val offsetY: Int
        // Matched by exact value, so a combined gravity such as TOP|START falls to the
        // bottom-shadow default.
        when (shadowGravity) {
            Gravity.CENTER -> {
                padding.top = elevationValue
                padding.bottom = elevationValue
                offsetY = 0
            }

            Gravity.BOTTOM -> {
                padding.top = elevationValue
                padding.bottom = elevationValue * 2
                // With an elevation of 6 px this gives top 6, bottom 12 and a shadow offset of 2
                // px downward.
                offsetY = elevationValue / 3
            }

            Gravity.TOP -> {
                padding.top = elevationValue * 2
                padding.bottom = elevationValue
                // Integer division truncates toward zero, so an elevation of 5 gives an offset of
                // -1.
                offsetY = -1 * elevationValue / 3
            }

            else -> {
                // For other gravities, default to bottom shadow
                padding.top = elevationValue
                padding.bottom = elevationValue * 2
                offsetY = elevationValue / 3
            }
        }
        shapeDrawable.setPadding(padding)
        shapeDrawable.paint.color = backgroundValue
        // The blur radius is a third of the corner radius, so a zero corner radius removes the
        // shadow.
        shapeDrawable.paint.setShadowLayer(
            cornerRadiusValue / 3,
            0f,
            offsetY.toFloat(),
            shadowColorValue
        )
        // Before API 28, shadow layers on shapes don't draw on hardware-accelerated canvases, so
        // the whole view is switched to software rendering. This stays in effect on the passed
        // view.
        view.setLayerType(View.LAYER_TYPE_SOFTWARE, shapeDrawable.paint)
        // Null inset and inner radii make a solid rounded rectangle.
        shapeDrawable.shape = RoundRectShape(cornerEdges, null, null)
        val drawable = LayerDrawable(arrayOf<Drawable>(shapeDrawable))
        // The insets leave room inside the drawable bounds for the blur and the vertical offset.
        val verticalInset = elevationValue * 2
        drawable.setLayerInset(
            0,
            elevationValue,
            verticalInset,
            elevationValue,
            verticalInset
        )
        return drawable
    }

    /**
     * Gets the internal AutoCompleteTextView (edit text) of a SearchView.
     *
     * @param searchView The SearchView instance.
     * @return The AutoCompleteTextView responsible for text input.
     */
    fun getEditTextOfSearchView(searchView: SearchView): AutoCompleteTextView {
        // The cast throws if the id is not found in this SearchView's hierarchy.
        return searchView.findViewById<View>(R.id.search_src_text) as AutoCompleteTextView
    }

    /**
     * Gets the internal ImageView for the close icon (clear button) of a SearchView.
     *
     * @param searchView The SearchView instance.
     * @return The ImageView for the close icon.
     */
    fun getCloseIconOfSearchView(searchView: SearchView): ImageView {
        return searchView.findViewById<View>(R.id.search_close_btn) as ImageView
    }

    /**
     * Hides the default close button (clear icon) of a given SearchView.
     * This method uses reflection to access the `mCloseButton` field of the SearchView.
     *
     * @param searchView The SearchView instance whose close button will be hidden.
     */
    @Throws(NoSuchFieldException::class, IllegalAccessException::class)
    fun hideCloseIconOfSearchView(searchView: SearchView) {
        // The private field is read by name, so this throws NoSuchFieldException if the SearchView
        // class lacks it.
        val mCloseButtonField = SearchView::class.java.getDeclaredField("mCloseButton")
        mCloseButtonField.isAccessible = true
        val mCloseButton = mCloseButtonField[searchView] as ImageView
        mCloseButton.visibility = View.GONE
        // SearchView may show the button again as the query changes. With no image it still stays
        // blank.
        mCloseButton.setImageDrawable(null)
    }

    /**
     * Programmatically selects an item in a Spinner that has an adapter containing
     * objects of type [MapEntity]. The selection is based on matching the provided [key].
     *
     * @param spinner The Spinner to modify.
     * @param key The key of the item to select.
     */
    fun selectSpinnerItemByKey(spinner: Spinner, key: Int) {
        // The first matching position wins, and with no match the selection is left as is. Items
        // that aren't MapEntity are skipped.
        val adapter: SpinnerAdapter = spinner.adapter
        for (i in 0 until adapter.count) {
            val item = adapter.getItem(i)
            if (item is MapEntity<*, *>) {
                // The entity's key is compared as an integer
                if (item.key.toString().toInt() == key) {
                    spinner.setSelection(i)
                    break
                }
            }
        }
    }

    /**
     * Configures a MenuItem's action view (custom TextView) for use in a Toolbar's options menu.
     * Sets background, text, padding, and layout parameters.
     *
     * @param context The context, used for obtaining resources.
     * @param toolbar The custom Toolbar, used to determine height for layout params.
     * @param item The MenuItem whose action view is to be customized.
     * @return The customized TextView.
     */
    fun letOptionsMenuActionView(context: Context, toolbar: Toolbar, item: MenuItem): TextView {
        val resources = context.resources
        // The menu item's action view must already be a TextView, or the cast throws.
        val textView = item.actionView as TextView
        val outValue = TypedValue()
        // resolveRefs is true so resourceId holds the drawable behind the theme attribute.
        context.theme.resolveAttribute(
            android.R.attr.selectableItemBackground,
            outValue,
            true
        )
        textView.setBackgroundResource(outValue.resourceId)
        textView.text = item.title
        textView.isAllCaps = true
        textView.setPadding(
            AppHelper.getPx(resources, 20),
            AppHelper.getPx(resources, 18),
            AppHelper.getPx(resources, 20),
            AppHelper.getPx(resources, 14)
        )
        // The height is copied once. Before the toolbar is laid out it is 0.
        textView.layoutParams = ViewGroup.MarginLayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            toolbar.height
        )
        return textView
    }
}
