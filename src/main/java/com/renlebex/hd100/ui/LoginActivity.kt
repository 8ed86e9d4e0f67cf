/*
 * Builds a login and registration screen entirely in code on top of R.layout.layout_line, sizing
 * each view as a fraction of the screen measured in dp. onCreate must build the header, then the
 * form, then the loading overlay, because the form and overlay create the lateinit views that
 * later calls touch. A button click validates the account and password fields, shows the overlay,
 * and starts a LoginTask or RegisterTask with the activity as its parameter. The task sends both
 * fields through CommUrlApi off the main thread. Its onPostExecute hides the overlay, then either
 * stores the returned user fields and closes the screen or shows an alert.
 */
package com.renlebex.hd100.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.renlebex.hd100.R

import org.json.JSONException
import org.json.JSONObject

/**
 * Activity holding the form views and the overlay. The two nested AsyncTasks reach back into it
 * through a cast of their Context parameter.
 */
class LoginActivity : BaseActivity() {

    /**
     * Fields set in head_layout to 30% of the screen width and 6% of its height, in dp. For
     * example, a 360x780 dp screen gives 108 and 46.8.
     */
    private var segWidth: Float = 0F
    private var segHeight: Float = 0F

    private var indicator: TextView? = null
    /**
     * Full-width strip added by head_layout. It is an empty FrameLayout.
     */
    private lateinit var head_bg: FrameLayout
    /**
     * Container for the whole form. account_layout positions every input row and button by its top
     * margin inside this view.
     */
    private lateinit var account_bg: FrameLayout

    private var phone_bg: FrameLayout? = null
    private var lineTip: TextView? = null
    var selectIndex = 0
    /**
     * Full-screen overlay built by loading_layout. It stays GONE until showLoading makes it
     * visible, and hideLoading sets it back to GONE.
     */
    private lateinit var loading_node_bg: FrameLayout
    /**
     * Status line inside the overlay. showLoading overwrites its text on each call.
     */
    private lateinit var _progress_tip_text: TextView
    /**
     * Read by isValidAccount and isValidPasswd, and on the background thread by the tasks'
     * doRequest. Both are created in account_layout, so any of those calls before onCreate
     * finishes would hit an uninitialised lateinit.
     */
    private lateinit var accountEdit: EditText
    private lateinit var passwdEdit: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_line)

        // The order matters because addContentView stacks each new view above the earlier ones.
        // loading_layout runs last so its overlay covers the header and the form when shown.
        this.head_layout()
        this.account_layout()
        this.loading_layout()
    }

    fun head_layout() {
        // Screen size in dp, e.g. 1080 px / density 3.0 = 360. Each later applyDimension with
        // COMPLEX_UNIT_DIP multiplies by density again. So 0.7 * 360 = 252 dp becomes 756 px,
        // which is 70% of the width on any density.
        var display_width = (getResources().getDisplayMetrics().widthPixels / getResources().getDisplayMetrics().density);
        var display_height = (getResources().getDisplayMetrics().heightPixels / getResources().getDisplayMetrics().density);

        segWidth = (0.3 * display_width).toFloat();
        segHeight = (0.06 * display_height).toFloat();

        // Setting the image on the decor view puts it behind both the inflated layout and every
        // view added with addContentView.
        getWindow().getDecorView().setBackgroundResource(R.drawable.bg)

        head_bg = FrameLayout(this)
        var head_bg_layout = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        head_bg_layout.gravity = Gravity.LEFT
        // The strip starts 17% of the screen height down and is 7% tall. On a 780 dp screen that
        // is a 54.6 dp strip starting at 132.6 dp.
        head_bg_layout.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.17 * display_height).toFloat(),
            getResources().getDisplayMetrics()
        ).toInt()
        head_bg_layout.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            display_width,
            getResources().getDisplayMetrics()
        ).toInt()
        head_bg_layout.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.07 * display_height).toFloat(),
            getResources().getDisplayMetrics()
        ).toInt()
        // addContentView adds to the activity's content root next to the inflated layout rather
        // than into it, so positions here are relative to the whole content area.
        addContentView(head_bg, head_bg_layout)

        val back = ImageView(this)
        back.setImageResource(R.drawable.back)
        // Tapping the image ends the activity directly. It goes to the content root, not head_bg,
        // and has no top margin, so it sits in the top-left corner of the content.
        back.setOnClickListener {
            finish()
        }
        var back_layout = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        back_layout.gravity = Gravity.LEFT
        back_layout.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.02 * display_width).toFloat(),
            getResources().getDisplayMetrics()
        ).toInt()
        // Width and height both use 7% of the screen height, so the image is square, e.g. 54.6 x
        // 54.6 dp on a 780 dp tall screen.
        back_layout.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.07 * display_height).toFloat(),
            getResources().getDisplayMetrics()
        ).toInt()
        back_layout.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.07 * display_height).toFloat(),
            getResources().getDisplayMetrics()
        ).toInt()
        addContentView(back, back_layout)
    }

    /**
     * Fills account_bg with two input rows, two buttons and a link, each placed by top margin as a
     * fraction of screen height: rows at 0 and 0.1, register at 0.2, login at 0.28, link at 0.35.
     * It also creates accountEdit and passwdEdit, which validation and both tasks read.
     */
    @SuppressLint("ClickableViewAccessibility")
    fun account_layout() {
        var display_width = (getResources().getDisplayMetrics().widthPixels / getResources().getDisplayMetrics().density);
        var display_height = (getResources().getDisplayMetrics().heightPixels / getResources().getDisplayMetrics().density);

        //usr account layout
        account_bg = FrameLayout(this)
        var account_layout = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        account_layout.gravity = Gravity.LEFT
        // account_bg starts 8% down and is 80% of the screen height tall. On 780 dp it spans 62.4
        // to 686.4 dp, and every child margin below is measured from its top.
        account_layout.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.08 * display_height).toFloat(),
            resources.displayMetrics
        ).toInt()
        account_layout.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            display_width,
            resources.displayMetrics
        ).toInt()
        account_layout.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.8 * display_height).toFloat(),
            resources.displayMetrics
        ).toInt()
        addContentView(account_bg, account_layout)

        // Row container for the account field. Its 15% left margin and 70% width leave 15% on the
        // right, so the row is centred horizontally.
        var account_input_layout = FrameLayout(this)
        var input_layout = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        input_layout.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.0).toFloat(),
            resources.displayMetrics
        ).toInt()
        input_layout.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.15 * display_width).toFloat(),
            resources.displayMetrics
        ).toInt()
        input_layout.gravity = Gravity.LEFT
        input_layout.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.7 * display_width).toFloat(),
            resources.displayMetrics
        ).toInt()
        input_layout.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.07 * display_height).toFloat(),
            resources.displayMetrics
        ).toInt()

        account_bg.addView(account_input_layout, input_layout)

        val userImage = ImageView(this)
        userImage.setImageResource(R.drawable.sign_account)

        var user_icon_layout = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        user_icon_layout.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.02 * display_height).toFloat(),
            resources.displayMetrics
        ).toInt()
        user_icon_layout.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.05 * display_width).toFloat(),
            resources.displayMetrics
        ).toInt()
        user_icon_layout.gravity = Gravity.LEFT
        user_icon_layout.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.03 * display_height).toFloat(),
            resources.displayMetrics
        ).toInt()
        user_icon_layout.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.03 * display_height).toFloat(),
            resources.displayMetrics
        ).toInt()

        accountEdit = EditText(this)
        accountEdit.hint = "输入账号"
        accountEdit.setHintTextColor(Color.parseColor("#626875"))
        accountEdit.setTextColor(Color.rgb(255, 255, 255))
        // The transparent background (alpha 00) removes the EditText's own underline. The 1 dp
        // account_node view added below draws the line instead, and zero padding lines the text up
        // with the row's left edge.
        accountEdit.setBackgroundColor(Color.parseColor("#00000000"))
        // The textSize property takes sp, so on a 780 dp tall screen this is 0.025 * 780 = 19.5
        // sp. It scales with screen height and also with the user's font scale.
        accountEdit.textSize = (0.025 * display_height).toFloat()
        accountEdit.gravity = Gravity.CENTER_VERTICAL
        accountEdit.setSingleLine()
        accountEdit.setPadding(0, 0, 0, 0)
        // Prefills the field with the account that doLogin saved under "account_default" before
        // its last request.
        var saved_account = CommUrlApi.getLocalKV(this@LoginActivity, "account_default")
        Log.e("TAG", saved_account)
        // An empty string is treated as no saved account, and the field keeps showing its hint.
        if (saved_account != "") {
            accountEdit.setText(saved_account)
        }

        var account_edit_layout = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        account_edit_layout.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.05 * display_width).toFloat(),
            resources.displayMetrics
        ).toInt()
        account_edit_layout.gravity = Gravity.LEFT
        // The text field takes 50% of the screen width, starting 5% in from the row's left edge,
        // inside a row that is 70% wide.
        account_edit_layout.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.5 * display_width).toFloat(),
            resources.displayMetrics
        ).toInt()
        account_edit_layout.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.07 * display_height).toFloat(),
            resources.displayMetrics
        ).toInt()

        account_input_layout.addView(accountEdit, account_edit_layout)

        // A 1 dp coloured view that acts as the underline of the account row.
        val account_node = TextView(this)
        account_node.setBackgroundColor(Color.parseColor("#2D3344"))

        var account_node_layout = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // The top margin is the row height minus 1 dp, and the height is 1 dp, so the line fills
        // the last dp of the row. On 780 dp that is 53.6 to 54.6 dp.
        account_node_layout.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.07 * display_height - 1).toFloat(),
            resources.displayMetrics
        ).toInt()
        account_node_layout.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.0).toFloat(),
            resources.displayMetrics
        ).toInt()
        account_node_layout.gravity = Gravity.LEFT
        account_node_layout.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.7 * display_width).toFloat(),
            resources.displayMetrics
        ).toInt()
        account_node_layout.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (1).toFloat(),
            resources.displayMetrics
        ).toInt()

        account_input_layout.addView(account_node, account_node_layout)


        //passwd layout
        var passwd_input_layout = FrameLayout(this)
        var passwd_layout = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // The password row starts at 10% of the height. The account row ends at 7%, leaving a 3%
        // gap, i.e. 23.4 dp on a 780 dp screen.
        passwd_layout.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.1 * display_height).toFloat(),
            resources.displayMetrics
        ).toInt()
        passwd_layout.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.15 * display_width).toFloat(),
            resources.displayMetrics
        ).toInt()
        passwd_layout.gravity = Gravity.LEFT
        passwd_layout.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.7 * display_width).toFloat(),
            resources.displayMetrics
        ).toInt()
        passwd_layout.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.07 * display_height).toFloat(),
            resources.displayMetrics
        ).toInt()

        account_bg.addView(passwd_input_layout, passwd_layout)

        val passwd_node = TextView(this)
        passwd_node.setBackgroundColor(Color.parseColor("#2D3344"))

        var passwd_node_layout = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        passwd_node_layout.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.07 * display_height - 1).toFloat(),
            resources.displayMetrics
        ).toInt()
        passwd_node_layout.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.0).toFloat(),
            resources.displayMetrics
        ).toInt()
        passwd_node_layout.gravity = Gravity.LEFT
        passwd_node_layout.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.7 * display_width).toFloat(),
            resources.displayMetrics
        ).toInt()
        passwd_node_layout.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (1).toFloat(),
            resources.displayMetrics
        ).toInt()

        passwd_input_layout.addView(passwd_node, passwd_node_layout)

        val passwdImage = ImageView(this)
        passwdImage.setImageResource(R.drawable.sign_password)

        var passwd_icon_layout = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        passwd_icon_layout.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.02 * display_height).toFloat(),
            resources.displayMetrics
        ).toInt()
        passwd_icon_layout.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.05 * display_width).toFloat(),
            resources.displayMetrics
        ).toInt()
        passwd_icon_layout.gravity = Gravity.LEFT
        passwd_icon_layout.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.03 * display_height).toFloat(),
            resources.displayMetrics
        ).toInt()
        passwd_icon_layout.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.03 * display_height).toFloat(),
            resources.displayMetrics
        ).toInt()

        // Styled like accountEdit and placed in the same 5%-offset, 50%-wide slot of its own row.
        passwdEdit = EditText(this)
        passwdEdit.hint = "输入密码"
        passwdEdit.setHintTextColor(Color.parseColor("#626875"))
        passwdEdit.setTextColor(Color.rgb(255, 255, 255))
        passwdEdit.setBackgroundColor(Color.parseColor("#00000000"))
        passwdEdit.textSize = (0.025 * display_height).toFloat()
        passwdEdit.gravity = Gravity.CENTER_VERTICAL
        passwdEdit.setSingleLine()
        passwdEdit.setPadding(0, 0, 0, 0)

        var passwd_edit_layout = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        passwd_edit_layout.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.05 * display_width).toFloat(),
            resources.displayMetrics
        ).toInt()
        passwd_edit_layout.gravity = Gravity.LEFT
        passwd_edit_layout.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.5 * display_width).toFloat(),
            resources.displayMetrics
        ).toInt()
        passwd_edit_layout.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.07 * display_height).toFloat(),
            resources.displayMetrics
        ).toInt()

        passwd_input_layout.addView(passwdEdit, passwd_edit_layout)

        //register btn
        val register_btn = TextView(this)
        register_btn.text = "注册并登录"
        register_btn.gravity = Gravity.CENTER
        register_btn.textSize = (0.022 * display_height).toFloat()
        register_btn.setTextColor(Color.parseColor("#FFFFFF"))

        var register_btn_layout = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // Both buttons are 6% tall. Register starts at 20% and login at 28%, leaving a 2% gap
        // between them.
        register_btn_layout.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.2 * display_height).toFloat(),
            resources.displayMetrics
        ).toInt()
        register_btn_layout.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.15 * display_width).toFloat(),
            resources.displayMetrics
        ).toInt()
        register_btn_layout.gravity = Gravity.LEFT
        register_btn_layout.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.7 * display_width).toFloat(),
            resources.displayMetrics
        ).toInt()

        register_btn_layout.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.06 * display_height).toFloat(),
            resources.displayMetrics
        ).toInt()

        var register_btn_bg = GradientDrawable();//创建drawable
        // The corner radius is 3% of the height, exactly half the 6% button height, so the ends
        // are fully rounded: 23.4 dp on a 46.8 dp button. The value is converted to px and
        // truncated to an int before becoming a float again.
        register_btn_bg.setCornerRadius(
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (0.03 * display_height).toFloat(),
                resources.displayMetrics
            ).toInt().toFloat()
        );
        // Register gets a solid fill. Login below gets only a stroke and no fill colour, so it
        // draws as an outline.
        register_btn_bg.setColor(Color.parseColor("#15BE78"));
        register_btn.background = register_btn_bg

        // doRegister validates both fields first and returns without sending anything if either
        // check fails.
        register_btn.setOnClickListener {
            doRegister()
        }

        account_bg.addView(register_btn, register_btn_layout)

        //login btn
        var login_btn = TextView(this)
        login_btn.text = "登     录"
        login_btn.gravity = Gravity.CENTER
        login_btn.textSize = (0.022 * display_height).toFloat()
        login_btn.setTextColor(Color.parseColor("#FFFFFF"))

        var login_btn_layout = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // The login button sits 0.02 of the height below the register button and uses the same
        // width, left margin and height.
        login_btn_layout.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.28 * display_height).toFloat(),
            resources.displayMetrics
        ).toInt()
        login_btn_layout.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.15 * display_width).toFloat(),
            resources.displayMetrics
        ).toInt()
        login_btn_layout.gravity = Gravity.LEFT
        login_btn_layout.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.7 * display_width).toFloat(),
            resources.displayMetrics
        ).toInt()

        login_btn_layout.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.06 * display_height).toFloat(),
            resources.displayMetrics
        ).toInt()

        var login_btn_bg = GradientDrawable();//创建drawable
        login_btn_bg.setCornerRadius(
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (0.03 * display_height).toFloat(),
                resources.displayMetrics
            ).toInt().toFloat()
        );
        // GradientDrawable.setStroke takes its width in pixels, so this outline is 1 px regardless
        // of density.
        login_btn_bg.setStroke(1, Color.parseColor("#15BE78"))

        login_btn.background = login_btn_bg
        login_btn.setOnClickListener {
            doLogin()
        }

        account_bg.addView(login_btn, login_btn_layout)

        var forgot = TextView(this)
        forgot.text = "忘记密码?"
        // Unlike the buttons, this text size comes from the screen width: 0.045 * 360 = 16.2 sp.
        forgot.textSize = (0.045 * display_width).toFloat()
        forgot.gravity = Gravity.CENTER
        forgot.setTextColor(Color.parseColor("#FFFFFF"))
        var forgot_layout = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        forgot_layout.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.35 * display_height).toFloat(),
            resources.displayMetrics
        ).toInt()
        forgot_layout.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.0).toFloat(),
            resources.displayMetrics
        ).toInt()

        forgot_layout.gravity = Gravity.LEFT
        // The link spans the full screen width with centred gravity, so its text is centred on the
        // screen rather than aligned with the 70%-wide rows.
        forgot_layout.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            display_width,
            resources.displayMetrics
        ).toInt()
        forgot_layout.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.06 * display_height).toFloat(),
            resources.displayMetrics
        ).toInt()

        forgot.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The address is read when the link is clicked, not when the screen is built, so a
                // value stored under "api_forgot" later is still picked up. An empty value makes
                // the click do nothing.
                var forgot: String = CommUrlApi.getLocalKV(this@LoginActivity, "api_forgot");
                if (forgot != "") {
                    CommUrlApi.openCustomUrl(this@LoginActivity, forgot);
                }
            }
        })

        account_bg.addView(forgot, forgot_layout)
    }

    /**
     * This writes to the private file "com.renlebex.hd100". commit() writes synchronously on the
     * calling thread.
     */
    fun setLocalKV(context: Context, key: String, value: String) {
        val preferences =
            context.getSharedPreferences("com.renlebex.hd100", Activity.MODE_PRIVATE)
        val editor = preferences.edit()
        editor.putString(key, value)
        editor.commit()
    }

    /**
     * Reads from the same private preferences file that setLocalKV writes to. A missing key
     * returns the "" default passed to getString.
     */
    fun getLocalKV(context: Context, key: String): String {
        val preferences =
            context.getSharedPreferences("com.renlebex.hd100", Context.MODE_PRIVATE)
        return preferences.getString(key, "")!!
    }

    /**
     * Returns false and shows a single alert at the first failed check. An empty field gets its
     * own message. Otherwise the length must be 6 to 30 characters: "abcde" (5) fails, 6 through
     * 30 pass, and 31 fails.
     */
    fun isValidAccount(): Boolean {
        if (accountEdit.getText().length == 0) {
            CommUrlApi.build_alert(this, "提示", String.format("账号不能为空"), "确定") {}
            return false
        }
        if (accountEdit.getText().length > 30 || accountEdit.getText().length < 6) {
            CommUrlApi.build_alert(
                this,
                "提示",
                String.format("账号格式错误，账号须为6-30个字符"),
                "确定"
            ) {}
            return false
        }
        return true
    }

    /**
     * Applies the same rules as isValidAccount to passwdEdit, with password-specific messages.
     */
    fun isValidPasswd(): Boolean {
        if (passwdEdit.getText().length == 0) {
            CommUrlApi.build_alert(this, "提示", String.format("密码不能为空"), "确定") {}
            return false
        }
        if (passwdEdit.getText().length > 30 || passwdEdit.getText().length < 6) {
            CommUrlApi.build_alert(
                this,
                "提示",
                String.format("密码格式错误，密码须为6-30个字符"),
                "确定"
            ) {}
            return false
        }
        return true
    }

    fun showLines(line_str: String) {
    }

    /**
     * Builds the overlay that showLoading and hideLoading toggle. It has to be added after the
     * other layouts so it stacks above them.
     */
    fun loading_layout() {

        var display_width = (getResources().getDisplayMetrics().widthPixels / getResources().getDisplayMetrics().density);
        var display_height = (getResources().getDisplayMetrics().heightPixels / getResources().getDisplayMetrics().density);
        loading_node_bg = FrameLayout(this)
        // Alpha 160 of 255 is about 63% black, which dims everything beneath. Being GONE, the
        // overlay takes no space and receives no touches until shown.
        loading_node_bg.setBackgroundColor(Color.argb(160, 0, 0, 0))
        loading_node_bg.setVisibility(View.GONE)
        // A clickable overlay consumes taps, so while it is visible taps do not reach the buttons
        // underneath.
        loading_node_bg.setClickable(true)

        var loading_node_bg_layout = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        loading_node_bg_layout.gravity = Gravity.CENTER
        addContentView(loading_node_bg, loading_node_bg_layout)

        // A centred rounded box inside the overlay that holds the spinning icon and the status
        // text.
        var content_loading_layout = FrameLayout(this);
        content_loading_layout.setBackgroundColor(Color.argb(160, 0, 0, 0))
        content_loading_layout.setClickable(true)
        content_loading_layout.setVisibility(View.VISIBLE)
        var loading_box_layout = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        loading_box_layout.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            0F,
            getResources().getDisplayMetrics()
        ).toInt()
        // The box is a square with sides 24% of the screen width, e.g. 86.4 dp on 360 dp. These
        // explicit sizes replace the MATCH_PARENT values passed to the constructor, and
        // Gravity.CENTER centres the box.
        loading_box_layout.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.24 * display_width).toFloat(),
            getResources().getDisplayMetrics()
        ).toInt()
        loading_box_layout.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.24 * display_width).toFloat(),
            getResources().getDisplayMetrics()
        ).toInt()
        loading_box_layout.gravity = Gravity.CENTER;
        var loading_box_bg = GradientDrawable();
        // The corners use 2% of the width, 7.2 dp on a 360 dp screen.
        loading_box_bg.setCornerRadius(
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (0.02 * display_width).toFloat(),
                getResources().getDisplayMetrics()
            ).toInt().toFloat()
        )
        loading_box_bg.setColor(Color.parseColor("#678797"));
        content_loading_layout.setBackground(loading_box_bg);
        loading_node_bg.addView(content_loading_layout, loading_box_layout);

        var content_loading = ImageView(this)
        content_loading.setBackgroundResource(R.drawable.loading)
        var loading_icon_layout = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        loading_icon_layout.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.0 * display_width).toFloat(),
            getResources().getDisplayMetrics()
        ).toInt()
        loading_icon_layout.gravity = Gravity.CENTER
        // The icon is a square 10% of the screen width (36 dp on 360 dp), centred in the box.
        loading_icon_layout.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.1 * display_width).toFloat(),
            getResources().getDisplayMetrics()
        ).toInt()
        loading_icon_layout.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.1 * display_width).toFloat(),
            getResources().getDisplayMetrics()
        ).toInt()

        // This is a full turn about the image center every 500 ms, repeated for as long as the
        // overlay shows.
        var rotateAnimation: RotateAnimation =
            RotateAnimation(0F, 360F, Animation.RELATIVE_TO_SELF, 0.5F,
                Animation.RELATIVE_TO_SELF, 0.5F);
        rotateAnimation.setDuration(500);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setFillAfter(true);
        content_loading.startAnimation(rotateAnimation);

        content_loading_layout.addView(content_loading, loading_icon_layout);

        // This initial text is replaced by the string passed to showLoading each time the overlay
        // is shown.
        _progress_tip_text = TextView(this);
        _progress_tip_text.setText("数据载入中...");
        _progress_tip_text.setTextColor(Color.rgb(255, 255, 255));
        // Text size is 1.5% of the screen height in sp, 11.7 sp on 780 dp.
        _progress_tip_text.setTextSize((0.015 * display_height).toFloat());
        _progress_tip_text.setGravity(Gravity.CENTER);
        var progress_tip_layout = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // With centred gravity in a FrameLayout, the top margin pushes the view down from the
        // centre. This 9.5% of the width (34.2 dp) places the text below the centred icon.
        progress_tip_layout.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.095 * display_width).toFloat(),
            getResources().getDisplayMetrics()
        ).toInt()
        progress_tip_layout.gravity = Gravity.CENTER;
        progress_tip_layout.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.25 * display_width).toFloat(),
            getResources().getDisplayMetrics()
        ).toInt()
        progress_tip_layout.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.10 * display_width).toFloat(),
            getResources().getDisplayMetrics()
        ).toInt()
        content_loading_layout.addView(_progress_tip_text, progress_tip_layout);
    }

    /**
     * Sends the login request on a background thread and handles the reply on the main thread. The
     * single Context parameter is cast to LoginActivity, so only a LoginActivity may be passed to
     * execute.
     */
    class LoginTask() : AsyncTask<Context, Void, String>() {
        /**
         * Set in doInBackground and read in onPostExecute. AsyncTask runs onPostExecute after
         * doInBackground returns, so they are set by then.
         */
        lateinit var context: Context
        lateinit var jsonObj: JSONObject
        lateinit var _this: LoginActivity

        override fun doInBackground(vararg params: Context): String {
            context = params[0]
            _this = context as LoginActivity
            return doRequest(context)
        }

        /**
         * Sends the account text, an empty string, and the password text to CommUrlApi.doLogin,
         * and returns whatever that call returns. onPostExecute treats an empty result as a failed
         * request.
         */
        fun doRequest(context: Context): String {
            var resp = CommUrlApi.doLogin(
                context,
                _this.accountEdit.text.toString(),
                "",
                _this.passwdEdit.text.toString()
            );
            if (resp.length > 0) {
                return resp;
            }
            return resp;
        }

        override fun onPostExecute(result: String) {
            // The overlay is hidden first, so it closes on every outcome, including the generic
            // error alert at the end.
            _this.hideLoading()
            if (result.length > 0) {
                try {
                    jsonObj = JSONObject(result);
                    if (jsonObj.has("code")) {
                        // The code is read as a string and then as an Int, so both {"code":0} and
                        // {"code":"0"} count as success.
                        if (jsonObj.get("code").toString()
                                .toInt() == 0
                        ) {
                            // Each field is stored only when the reply contains it. An absent key
                            // leaves any previously stored value unchanged. Note the renamed keys:
                            // "username" is stored as user_nick and "endtime" as user_endtime.
                            if (jsonObj.has("token")) {
                                CommUrlApi.setLocalKV(
                                    _this,
                                    "user_token",
                                    jsonObj.get("token").toString()
                                );
                            }
                            if (jsonObj.has("level")) {
                                CommUrlApi.setLocalKV(
                                    _this,
                                    "user_level",
                                    jsonObj.get("level").toString()
                                );
                            }
                            if (jsonObj.has("username")) {
                                CommUrlApi.setLocalKV(
                                    _this,
                                    "user_nick",
                                    jsonObj.get("username").toString()
                                );
                            }
                            if (jsonObj.has("level_name")) {
                                CommUrlApi.setLocalKV(
                                    _this,
                                    "level_name",
                                    jsonObj.get("level_name").toString()
                                );
                            }
                            if (jsonObj.has("endtime")) {
                                CommUrlApi.setLocalKV(
                                    _this,
                                    "user_endtime",
                                    jsonObj.get("endtime").toString()
                                );
                            }

                            // The code_info value is passed to CommUrlApi.updateInfo in its string
                            // form.
                            if (jsonObj.has("code_info")) {
                                CommUrlApi.updateInfo(
                                    _this,
                                    (jsonObj.get("code_info").toString())
                                );

                            }
                            // optString returns "" when the reply has no msg, so the success alert
                            // can have an empty body.
                            CommUrlApi.build_alert(
                                _this,
                                "提示",
                                jsonObj.optString("msg"),
                                "确定"
                            ) {}
                            // The screen is closed right after the success alert is requested, and
                            // the method returns before reaching the generic error alert.
                            _this.finish();

                            return;
                        } else {
                            // A non-zero code with a msg shows the server's text and stops. A
                            // non-zero code without msg falls through to the generic alert below.
                            if (jsonObj.has("msg")) {
                                CommUrlApi.build_alert(
                                    _this,
                                    "提示",
                                    jsonObj.get("msg").toString(),
                                    "确定"
                                ) {}
                                return;
                            }
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
            // Reached for an empty result, a reply that failed to parse as JSON, a reply without
            // code, or a non-zero code without msg. The message says the server is busy and to try
            // again later.
            CommUrlApi.build_alert(_this, "提示", "服务器繁忙，请稍后再试", "确定") {}
        }

        override fun onPreExecute() {
        }
    }

    /**
     * Same flow as LoginTask, but the request goes through CommUrlApi.doRegister. A successful
     * reply likewise stores the user fields, shows msg and closes the screen.
     */
    class RegisterTask() : AsyncTask<Context, Void, String>() {
        lateinit var context: Context
        lateinit var jsonObj: JSONObject
        lateinit var _this: LoginActivity

        /**
         * The parameter is cast to LoginActivity so doRequest and onPostExecute can reach its
         * fields and hideLoading.
         */
        override fun doInBackground(vararg params: Context): String {
            context = params[0]
            _this = context as LoginActivity
            return doRequest(context)
        }

        /**
         * Sends the account, an empty string and the password to CommUrlApi.doRegister and returns
         * its reply unchanged.
         */
        fun doRequest(context: Context): String {
            var resp = CommUrlApi.doRegister(
                context,
                _this.accountEdit.text.toString(),
                "",
                _this.passwdEdit.text.toString()
            );
            if (resp.length > 0) {
                return resp;
            }
            return resp;
        }

        /**
         * Hides the overlay, then branches on code exactly as LoginTask does, including the
         * fall-through to the generic alert.
         */
        override fun onPostExecute(result: String) {
            _this.hideLoading()
            if (result.length > 0) {
                try {
                    jsonObj = JSONObject(result);
                    if (jsonObj.has("code")) {
                        if (jsonObj.get("code").toString()
                                .toInt() == 0
                        ) {
                            if (jsonObj.has("token")) {
                                CommUrlApi.setLocalKV(
                                    _this,
                                    "user_token",
                                    jsonObj.get("token").toString()
                                );
                            }
                            if (jsonObj.has("level")) {
                                CommUrlApi.setLocalKV(
                                    _this,
                                    "user_level",
                                    jsonObj.get("level").toString()
                                );
                            }
                            if (jsonObj.has("level_name")) {
                                CommUrlApi.setLocalKV(
                                    _this,
                                    "level_name",
                                    jsonObj.get("level_name").toString()
                                );
                            }
                            if (jsonObj.has("endtime")) {
                                CommUrlApi.setLocalKV(
                                    _this,
                                    "user_endtime",
                                    jsonObj.get("endtime").toString()
                                );
                            }
                            if (jsonObj.has("username")) {
                                CommUrlApi.setLocalKV(
                                    _this,
                                    "user_nick",
                                    jsonObj.get("username").toString()
                                );
                            }
                            // On success, code_info is handed to CommUrlApi.updateInfo, just as in
                            // the login path.
                            if (jsonObj.has("code_info")) {
                                CommUrlApi.updateInfo(
                                    _this,
                                    jsonObj.get("code_info").toString()
                                );
                            }

                            CommUrlApi.build_alert(
                                _this,
                                "提示",
                                jsonObj.optString("msg"),
                                "确定"
                            ) {}
                            // Closes the screen after a successful registration and returns before
                            // the generic alert.
                            _this.finish();
                            return;
                        } else {
                            if (jsonObj.has("msg")) {
                                CommUrlApi.build_alert(
                                    _this,
                                    "提示",
                                    jsonObj.get("msg").toString(),
                                    "确定"
                                ) {}
                                return;
                            }
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
            // The generic alert for an empty reply, unparsable JSON, a missing code, or a non-zero
            // code without msg.
            CommUrlApi.build_alert(_this, "提示", "服务器繁忙，请稍后再试", "确定") {}
        }

        override fun onPreExecute() {
        }
    }

    /**
     * Overriding without calling super means the system back action does nothing on this screen.
     * The header's back image, which calls finish(), is the way out.
     */
    override fun onBackPressed() {
    }

    /**
     * Checks the account before the password, so only the first failure is reported. Nothing is
     * saved or sent unless both checks pass.
     */
    fun doLogin() {
        if (!isValidAccount()) {
            return
        }
        if (!isValidPasswd()) {
            return
        }
        // The account is saved before the request is sent, so it is prefilled next time even if
        // this login fails.
        CommUrlApi.setLocalKV(this, "account_default", accountEdit.getText().toString());
        showLoading("登录中..");
        // A new task is created per click because an AsyncTask instance can be executed only once.
        // The activity itself is the Context parameter the task casts back.
        LoginTask().execute(this)
    }

    /**
     * Runs the same validation as doLogin but does not save "account_default", so a registered
     * account is not prefilled by this path.
     */
    fun doRegister() {
        if (!isValidAccount()) {
            return
        }
        if (!isValidPasswd()) {
            return
        }
        // Shows the overlay before starting the task, and the overlay blocks further taps until
        // onPostExecute calls hideLoading.
        showLoading("注册中..");
        RegisterTask().execute(this)
    }

    /**
     * Sets the status text first, then makes the overlay visible. Both views come from
     * loading_layout, so this must not run before onCreate has finished.
     */
    fun showLoading(str: String) {
        _progress_tip_text.setText(str);
        loading_node_bg.setVisibility(View.VISIBLE);
    }

    /**
     * Called from the tasks' onPostExecute, which AsyncTask runs on the main thread, so changing
     * the view's visibility here happens on the UI thread.
     */
    fun hideLoading() {
        loading_node_bg.setVisibility(View.GONE);
    }
}
