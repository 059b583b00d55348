package com.poc.foesnip.views.fragment

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.poc.foesnip.R

/**
 * The user's settings, saved in "foePictou_SP" as they are edited; each change is broadcast to
 * the helper service.
 */
class ProfilFragment : Fragment() {
    var edNickname: EditText? = null
    var edNicknameFor19: EditText? = null
    var edWorlds: EditText? = null
    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var broadcastManager: LocalBroadcastManager

    companion object {
        const val OPTION_SAINT_PATRICK = "OPTION_SAINT_PATRICK"
        const val OPTION_CBG = "OPTION_CBG"
        const val OPTION_TRESO = "OPTION_TRESO"
        const val OPTION_IQ = "OPTION_IQ"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_profil, container, false)
        sharedPreferences = requireActivity().getSharedPreferences("foePictou_SP", Context.MODE_PRIVATE)
        broadcastManager = LocalBroadcastManager.getInstance(requireActivity())

        edNickname = view.findViewById<EditText>(R.id.edNickname).also { bindText(it, "nickname", null) }
        edNicknameFor19 = view.findViewById<EditText>(R.id.edNicknameFor19).also { bindText(it, "nickname_19", null) }
        edWorlds = view.findViewById<EditText>(R.id.edWorlds).also { bindText(it, "worlds", "REFRESH_WORLDS_LABEL") }
        bindText(view.findViewById(R.id.edArchList), "arch_list", "REFRESH_ARCHES_LABEL")

        // Defaults are the ones the readers of each option use.
        bindOption(view.findViewById(R.id.swSaintPatrick), OPTION_SAINT_PATRICK, true)
        bindOption(view.findViewById(R.id.swCbg), OPTION_CBG, true)
        bindOption(view.findViewById(R.id.swTreso), OPTION_TRESO, false)
        bindOption(view.findViewById(R.id.swIq), OPTION_IQ, true)
        return view
    }

    /**
     * Shows the stored value, then stores every change and sends action, if any.
     */
    private fun bindText(editText: EditText, key: String, action: String?) {
        editText.setText(sharedPreferences.getString(key, ""))
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                sharedPreferences.edit().putString(key, s.toString()).apply()
                action?.let { sendBroadcast(it) }
            }
        })
    }

    private fun bindOption(switch: SwitchCompat, key: String, default: Boolean) {
        switch.isChecked = sharedPreferences.getBoolean(key, default)
        switch.setOnCheckedChangeListener { _, isChecked ->
            sharedPreferences.edit().putBoolean(key, isChecked).apply()
            sendBroadcast("OPTION_CHANGED")
        }
    }

    private fun sendBroadcast(action: String) {
        broadcastManager.sendBroadcast(Intent(action))
    }
}
