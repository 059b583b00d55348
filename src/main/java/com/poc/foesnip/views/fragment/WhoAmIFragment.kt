/*
 * Lets the user search for a player by name and pass the chosen player's rows to the hosting
 * MainActivity. A click on btnOK, or the keyboard's done action, locks the inputs, shows the
 * loading animation and calls searchPlayer. The search runs off the main thread, and its result is
 * routed to onPlayerFound or to a toast. onPlayerFound either hands a single player straight to
 * the activity or refills foundPlayers and shows the list, where a tap comes back through
 * onSelected. The text watcher enables btnOK only when the trimmed name is longer than three
 * characters.
 */
package com.poc.foesnip.views.fragment

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.poc.foesnip.MainActivity
import com.poc.foesnip.R
import com.poc.foesnip.adapter.FoundPlayersAdapter
import com.poc.foesnip.adapter.ViewPagerFragment
import com.poc.foesnip.model.Guildou
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers

class WhoAmIFragment : ViewPagerFragment(), TextWatcher, IOnPlayerSelected  {

  var mainActivity : MainActivity? = null
  lateinit var btnOK : Button
  lateinit var edPlayerName : EditText
  lateinit var imgClose: ImageView
  lateinit var loading: LottieAnimationView
  lateinit var rvFoundPlayers: RecyclerView
  /**
   * Keyed by player id and keeping first-seen order. The same instance is given to the adapter,
   * and it is later cleared and refilled rather than replaced.
   */
  val foundPlayers: MutableMap<Long, List<Guildou>> = LinkedHashMap()
  lateinit var foundPlayersAdapter : FoundPlayersAdapter

  override fun onCreateView(
    inflater: LayoutInflater, container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    // Inflate the layout for this fragment

    val view = inflater.inflate(R.layout.fragment_who_am_i, container, false)
    // The cast throws ClassCastException if the fragment is hosted by any activity other than
    // MainActivity.
    mainActivity = activity as MainActivity

    btnOK = view.findViewById(R.id.btnSearchPlayer)
    edPlayerName = view.findViewById(R.id.edPlayerSearch)
    edPlayerName.setImeActionLabel("OK", EditorInfo.IME_ACTION_DONE)
    edPlayerName.setOnEditorActionListener { _: TextView?, actionId: Int, _: KeyEvent? ->
      return@setOnEditorActionListener when (actionId) {
        EditorInfo.IME_ACTION_DONE -> {
          // Uses the trimmed length, as the search button does. Returning false lets the keyboard
          // handle the action itself.
          if (edPlayerName.text.toString().trim().length > 3) {
            // Routing through the button runs the same locking and search steps as a tap.
            btnOK.performClick()
            true
          } else {
            false
          }
        }
        else -> false
      }
    }
    imgClose = view.findViewById(R.id.img_cancel)
    loading = view.findViewById(R.id.pbLoading)
    rvFoundPlayers = view.findViewById(R.id.rvFoundPlayers)
    // The fragment is passed as IOnPlayerSelected, so a picked row is reported back through
    // onSelected.
    foundPlayersAdapter = FoundPlayersAdapter(foundPlayers, this)
    rvFoundPlayers.layoutManager = LinearLayoutManager(activity)
    rvFoundPlayers.adapter = foundPlayersAdapter

    edPlayerName.addTextChangedListener(this)
    // Both inputs stay disabled until one of the callbacks in searchPlayer re-enables them, which
    // prevents overlapping searches.
    btnOK.setOnClickListener { _ ->
      edPlayerName.text?.toString()?.let { playerName ->
        btnOK.isEnabled = false
        edPlayerName.isEnabled = false
        rvFoundPlayers.visibility = View.GONE
        loading.visibility = View.VISIBLE
        searchPlayer(playerName)
      }
    }
    imgClose.setOnClickListener { _ ->
      mainActivity?.onCancelWhoAmI()
    }

    return view
  }

  override fun onResume() {
    super.onResume()
    // The close button is hidden while no player has been chosen yet
    val playerId = mainActivity?.sharedPreferences?.getLong("playerId", -1L)
    imgClose.visibility = if(playerId == -1L) View.GONE else View.VISIBLE
    edPlayerName.requestFocus()
    // Clearing the text triggers onTextChanged with an empty string, which disables btnOK until a
    // new name is typed.
    edPlayerName.setText("")
  }

  fun onPlayerFound(result: List<Guildou>){
    val guildouMap = LinkedHashMap<Long, MutableList<Guildou>>()
    result.forEach { guildou ->
      val playerId = guildou.playerId
      val previousValue = guildouMap.getOrDefault(playerId, ArrayList())
      previousValue.add(guildou)
      guildouMap[playerId!!] = previousValue
    }
    // Rows are grouped by playerId. For example, rows with ids 7, 7 and 9 give two groups, so the
    // list is shown. Rows with ids 7 and 7 give one group, which goes straight to onUserSelected.
    // An empty result leaves the view unchanged.
    if(guildouMap.size == 1){
      mainActivity?.onUserSelected(guildouMap.values.first())
    }else if(guildouMap.size > 1){
      foundPlayers.clear()
      foundPlayers.putAll(guildouMap)
      foundPlayersAdapter.notifyDataSetChanged()
      rvFoundPlayers.visibility = View.VISIBLE
    }
  }

  fun searchPlayer(name: String){
    // The blocking search runs on an io thread, and both callbacks are delivered on the main
    // thread, where views may be touched.
    Single.fromCallable {
      Guildou.searchPlayerAllWorldParallel(name)
    }.subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe({ result ->
        checkIfFragmentAttached { context ->
          if (result.isNotEmpty() && !result[0].isFilled()){
            // A non-empty result whose first row is not filled is reported as a processing error
            // instead of being listed.
            Toast.makeText(activity, context.getString(R.string.error_processing_worlds), Toast.LENGTH_SHORT).show()
          } else if (result.isNotEmpty()) {
            onPlayerFound(result)
          } else {
            Toast.makeText(activity, context.getString(R.string.no_player_found), Toast.LENGTH_SHORT).show()
          }
          // This runs after every branch above, so the controls are unlocked whatever the outcome.
          loading.visibility = View.GONE
          edPlayerName.isEnabled = true
          btnOK.isEnabled = true
        }
      }, {
          error ->
        error.printStackTrace()
        checkIfFragmentAttached { context ->
          Toast.makeText(activity, context.getString(R.string.error_processing_worlds), Toast.LENGTH_SHORT).show()
          loading.visibility = View.GONE
          edPlayerName.isEnabled = true
          btnOK.isEnabled = true
        }
      })
  }

  fun checkIfFragmentAttached(operation: (Context) -> Unit) {
    // A callback may arrive after the fragment is detached. The operation is then skipped, because
    // requireContext would throw.
    if (isAdded && context != null) {
      operation(requireContext())
    }
  }

  override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

  }
  override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    // For example, "  abcd " trims to a length of 4 and enables the button, while "abc" disables
    // it. This matches the threshold used by the done action.
    btnOK.isEnabled = (s?.trimEnd()?.trimStart()?.length!! > 3)
  }
  override fun afterTextChanged(s: Editable?) {

  }

  override fun onSelected(accounts: List<Guildou>) {
    mainActivity?.onUserSelected(accounts)
  }
}
