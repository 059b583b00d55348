/*
 * Shows a floating overlay with a title, a horizontal list of contributors, a points summary, a
 * warning and a horizontal list of rewards for one analysed monument. onStart inflates the control
 * and rewards layouts once and hands them to add. initView then binds the widgets and adapters of
 * the control layout, and addView pins it to the top-left corner. updateWith rebuilds the shared
 * donatorsList from a SnipComputer, fills the labels, shows the level selector and arch label
 * overlays, and passes the figures on to the rewards adapter. populateRewards later fills
 * rewardsList, and clear hides the details, the rewards and the selector again.
 */
package com.poc.foesnip.floatingViews

import android.content.Context
import android.graphics.PixelFormat
import android.os.Build
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.poc.foesnip.CustomAdapter
import com.poc.foesnip.Donator
import com.poc.foesnip.FloatingControlService
import com.poc.foesnip.R
import com.poc.foesnip.RewardAdapter
import com.poc.foesnip.SnipComputer
import com.poc.foesnip.database.Reward

class FloatingGmContributionView(private val service: FloatingControlService) : FloatingView(service) {
    private var floatingControlView: ViewGroup? = null // Floating control view
    private var floatingRewardView: ViewGroup? = null // Rewards view

    // Snip
    private var snipIcon: View? = null
    /**
     * Handed to CustomAdapter in initView and afterwards only cleared and refilled in place, never
     * replaced.
     */
    private val donatorsList = ArrayList<Donator>()
    private var donatorsAdapter: CustomAdapter? = null
    private var tvTitle: TextView? = null
    private var tvPfToSecure: TextView? = null
    private var tvResteAposer: TextView? = null
    private var tvSecuredAtLabel: TextView? = null
    private var tvEstimatedPosition: TextView? = null
    private var btnConfigure: Button? = null
    private var tvWarning: TextView? = null
    private var rvDonators: RecyclerView? = null
    private var rvRewards: RecyclerView? = null
    private var tvWorldHint: TextView? = null
    private var imgClose: View? = null
    private var detailView: View? = null
    private var rewardView: View? = null
    /**
     * Filled only by populateRewards, which swaps its whole contents.
     */
    val rewardsList = ArrayList<Reward>()
    /**
     * Readable from outside but assigned only in initView, so it stays null until then.
     */
    var rewardsAdapter: RewardAdapter? = null
        private set


    override fun onStart() {
        // Inflation happens only on the first onStart; later calls reuse the same view objects.
        if (floatingControlView == null) {
            val li = service.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            floatingControlView = li.inflate(R.layout.layout_floating_control_view, null) as ViewGroup // Control snip view
            floatingRewardView = li.inflate(R.layout.layout_rewards, null) as ViewGroup //rewardView
            // Both views are registered with add, but every widget lookup below searches
            // floatingControlView.
            add(floatingControlView, floatingRewardView)
        }
    }

    override fun initView() {
        // Binding runs only while the control view has no parent, that is before addView attaches
        // it; once attached, initView does nothing.
        if (floatingControlView?.parent == null) {
            snipIcon = floatingControlView?.findViewById(R.id.imgSnip) // Snip button
            snipIcon?.setOnClickListener {
                // A stored value of two or more characters opens the world selection alert. The
                // default "?" or any one-character value opens the app instead.
                if(service.sharedPreferences.getString("worlds", "?")?.length!! > 1) {
                    service.displayWorldSelectionAlert()
                } else {
                    service.openAppFromService()
                }
            }

            donatorsAdapter = CustomAdapter(donatorsList)
            tvWorldHint = floatingControlView?.findViewById(R.id.tvWorlHint)
            rvDonators = floatingControlView?.findViewById(R.id.rvDonators)
            tvTitle = floatingControlView?.findViewById(R.id.tvTitle)
            tvPfToSecure = floatingControlView?.findViewById(R.id.tvPfToSecure)
            tvResteAposer =  floatingControlView?.findViewById(R.id.tvResteAposer)
            tvSecuredAtLabel = floatingControlView?.findViewById(R.id.tvSecuredAtLabel)

            tvEstimatedPosition = floatingControlView?.findViewById(R.id.tvFuturePosition)
            btnConfigure = floatingControlView?.findViewById(R.id.btnConfigure)
            tvWarning = floatingControlView?.findViewById(R.id.tvWarning)
            detailView = floatingControlView?.findViewById(R.id.llDetails)
            imgClose = floatingControlView?.findViewById(R.id.imgCloseDetails)
            imgClose?.setOnClickListener { detailView?.visibility = View.GONE }

            btnConfigure?.setOnClickListener { }

            // A horizontal layout manager makes the contributor chips scroll sideways.
            val llm = LinearLayoutManager(service)
            llm.orientation = LinearLayoutManager.HORIZONTAL
            rvDonators?.layoutManager = llm
            rvDonators?.adapter = donatorsAdapter

            // Rewards
            rvRewards = floatingControlView?.findViewById(R.id.rvRewards)
            rewardView = floatingControlView?.findViewById(R.id.llRewardLayout)
            rewardsAdapter = RewardAdapter(rewardsList, service)

            val llmRewards = LinearLayoutManager(service)
            llmRewards.orientation = LinearLayoutManager.HORIZONTAL
            rvRewards?.layoutManager = llmRewards
            rvRewards?.adapter = rewardsAdapter

            try {
                // Returning true consumes touches that reach the overlay background. Children with
                // their own click listeners still receive their taps.
                floatingControlView?.setOnTouchListener { _, _ -> true }// Consume all touches on the view
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun updateWith(snipComputer: SnipComputer) {
        // populateFromHashMap appends, so the list must be emptied first or the old contributors
        // would stay.
        donatorsList.clear()
        populateFromHashMap(snipComputer)
        donatorsAdapter?.update()

        tvPfToSecure?.text = "${snipComputer.totalToSecure()} PF"
        // The remaining amount is shown only when it is positive and differs from the total. For
        // example, total 120 and remaining 40 gives "A poser 40 PF", while remaining 120 or 0
        // gives an empty label.
        tvResteAposer?.text = if(snipComputer.computeResteAposer() > 0 && snipComputer.totalToSecure() != snipComputer.computeResteAposer()) "A poser ${snipComputer.computeResteAposer()} PF" else ""
        detailView?.visibility = View.VISIBLE
        service.floatingGmLevelSelector?.setVisibility(View.VISIBLE)// Show level selector
        service.floatingArchLabelView?.setVisibility(View.VISIBLE)// Show arch label

        tvEstimatedPosition?.text = ""
        tvWarning?.text = snipComputer.buildWarning()
        tvWarning?.visibility = if(snipComputer.buildWarning().isEmpty()) View.GONE else View.VISIBLE
        // isOwnGm reads the list refilled above. All three labels follow the same rule: they are
        // gone for an own monument and visible otherwise.
        tvPfToSecure?.visibility = if(isOwnGm(donatorsList)) View.GONE else View.VISIBLE // Is own arch
        tvResteAposer?.visibility = if(isOwnGm(donatorsList)) View.GONE else View.VISIBLE // Is own arch
        tvSecuredAtLabel?.visibility = if(!isOwnGm(donatorsList)) View.VISIBLE else View.GONE // Is own arch

        val estimatedPosition = snipComputer.estimatedPosition()
        val totalToSecure = snipComputer.totalToSecure()
        val remainingPfForLevel = snipComputer.remainingPfForLevel()
        // Index 0 must exist in grandsMonument and currentOwner; an empty list throws here.
        val gmName = snipComputer.foeGmImageAnalyzer.grandsMonument[0].shortName

        // Trigger computing rewards
        updateReward(estimatedPosition, totalToSecure, remainingPfForLevel, gmName, snipComputer.foeGmImageAnalyzer.currentOwner[0])
    }

    fun updateReward(estimatedPosition: Int, pfToSecure: Int, remainingPfForLevel: Int, gmName: String, currentOwner: String) {
        // The own-monument flag and the contributor list come from donatorsList, so this must run
        // after updateWith has refilled it.
        rewardsAdapter?.estimatedPosition(isOwnGm(donatorsList), estimatedPosition, pfToSecure, donatorsList, remainingPfForLevel, gmName)
    }

    fun populateRewards(rewards: List<Reward>) {
        rewardView?.visibility = View.VISIBLE
        rewardsList.clear()
        rewardsList.addAll(rewards)
        rewardsAdapter?.update()
    }

    /**
     * Adds to donatorsList without clearing it, so calling this twice duplicates every
     * contributor. It also sets the title to the label, two spaces, "Niveau" and the level.
     */
    fun populateFromHashMap(shoot: SnipComputer) {
        donatorsList.addAll(toDonatorsList(shoot.foeGmImageAnalyzer.hashForComputing))
        val gmLabel = shoot.foeGmImageAnalyzer.grandsMonument[0].displayName
        val gmLevel = shoot.foeGmImageAnalyzer.grandsMonumentLevel[0]
        tvTitle?.text = "$gmLabel  Niveau $gmLevel"
    }

    /**
     * Scans in order and returns true at the first Donator whose position is 666. Any other
     * element type is skipped, and an empty list gives false.
     */
    fun <E> isOwnGm(list: ArrayList<E>): Boolean {
        list.forEach {
            if (it is Donator && it.position == 666) {
                return true
            }
        }
        return false
    }


    /**
     * Each map value becomes the first Donator argument and each key the second, so a non-Int key
     * or value throws ClassCastException. Sorting by pfAmount and then reversing puts the largest
     * first: amounts 10, 50, 30 come out as 50, 30, 10.
     */
    fun <K, V> toDonatorsList(map: HashMap<K, V>): Collection<Donator> {
        val resultList = ArrayList<Donator>()
        for ((key, value) in map) {
            resultList.add(Donator(value as Int, key as Int, null))
        }

        return resultList.sortedBy { it.pfAmount }.reversed()
    }


    /**
     * Only visibility and the rewards adapter are reset; donatorsList keeps its entries until the
     * next updateWith.
     */
    fun clear() {
        detailView?.visibility = View.GONE
        rewardView?.visibility = View.GONE
        rewardsAdapter?.reset()
        service.floatingGmLevelSelector?.setVisibility(View.GONE) // Hide level selector
        service.floatingArchLabelView?.hide()
    }

    /**
     * Affects only the control view, not the registered rewards view.
     */
    fun setVisibility(visibility: Int) {
        floatingControlView?.visibility = visibility
    }

    override fun addView() {
        // FLAG_NOT_FOCUSABLE: the overlay takes no key input and touches outside it reach the
        // windows behind. TYPE_APPLICATION_OVERLAY is used from Android O on, TYPE_PHONE
        // before.
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_PHONE else WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        )
        // These receive the WRAP_CONTENT constant, not a measured size in pixels.
        service.iconWidth = params.width
        service.iconHeight = params.height
        params.gravity = Gravity.TOP or Gravity.START
        params.x = 0
        // The overlay is anchored top-start, flush with the left edge and 75 pixels below the top.
        params.y = 75
        super.addView(floatingControlView, params)
    }

    /**
     * The given text is shown as it is, with no formatting.
     */
    fun defineWorldHint(world: String) {
        tvWorldHint?.text = world
    }
}
