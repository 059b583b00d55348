/*
 * Feeds a RecyclerView with one row per Reward: five place rewards scaled by an arch percentage
 * from shared preferences, plus a profit cell for each place. The host pushes state through
 * estimatedPosition(), which stores the own-GM flag, target place, PF to secure and a copy of the
 * donators, then decides whether to redraw. onBindViewHolder reads that state for every row.
 * Outside own-GM mode, the profit cell shows reward minus pfToSecure and colours the estimated
 * place. In own-GM mode it shows the SecuForOwnGmComputer result and makes each place clickable
 * through MyClickListener, which receives the selection map and this adapter. estimatedPosition()
 * must run before the first bind, and again after reset(), because binding dereferences the
 * donators list.
 */
package com.poc.foesnip

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.poc.foesnip.computer.SecuForOwnGmComputer
import com.poc.foesnip.database.Reward

/**
 * dataSet is the caller's own list object, so reset() empties it for the caller as well.
 */
class RewardAdapter(private val dataSet: MutableList<Reward>, private val context: Context) :
    RecyclerView.Adapter<RewardAdapter.ViewHolder>() {

    /**
     * Chooses between the two profit modes; set only through estimatedPosition() and cleared by
     * reset().
     */
    private var isOwnGm = false
    /**
     * Place 1 to 5 whose cell gets a green or red border outside own-GM mode; the reset value 0
     * matches no place, so no cell is coloured.
     */
    private var estimatedPosition: Int = 0
    /**
     * PF still open on the level; it is passed to SecuForOwnGmComputer and compared in
     * estimatedPosition() to skip needless redraws.
     */
    private var remainingPfForLevel: Int = 9999
    /**
     * -1 marks an unknown amount: the colour test requires a value other than -1, so with -1 the
     * estimated place is drawn red.
     */
    private var pfToSecure: Int = -1
    /**
     * Private copy of the last donators; null until estimatedPosition() is first called, and null
     * again after reset().
     */
    private var donatorsList: MutableList<Donator>? = null
    /**
     * Readable by callers but written only by estimatedPosition(); binding never reads it.
     */
    var gmName = "---"
        private set
    /**
     * Holds the arch percentage under the key read in onBindViewHolder.
     */
    private var sharedPreferences: SharedPreferences =
        context.getSharedPreferences("foePictou_SP", Context.MODE_PRIVATE)

    /**
     * Maps a place number 1 to 5 to a value; the map goes to every MyClickListener with its place
     * and reward, and in own-GM mode a non-null entry draws that place with a green border. Only
     * reset() clears it.
     */
    val selection = hashMapOf<Int, Int>()


    /**
     * Returns every field to its initial value, empties the rows and redraws; the donators list
     * becomes null, so estimatedPosition() has to be called again before rows are bound.
     */
    fun reset() {
        isOwnGm = false
        pfToSecure = -1
        remainingPfForLevel = 9999
        estimatedPosition = 0
        donatorsList = null
        selection.clear()
        dataSet.clear()
        notifyDataSetChanged()
    }

    /**
     * Full redraw without touching state, for instance after the selection map has changed.
     */
    fun update() {
        notifyDataSetChanged()
    }

    // Create new views (invoked by the layout manager)
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        // Create a new view, which defines the UI of the list item
        val view = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.row_reaward_vertical, viewGroup, false)

        return ViewHolder(view)
    }

    // Replace the contents of a view (invoked by the layout manager)
    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {

        // Read on every bind, defaulting to 90 when the key is missing, so a new arch level shows
        // at the next redraw without any call into the adapter.
        val archCoeff = sharedPreferences.getFloat("SELECTED ARCH LEVEL", 90f)
        // Get element from your dataset at this position and replace the
        // contents of the view with that element

        val currentLevelRewards = dataSet[position]
        // A null place value gives null text, which leaves that reward cell empty.
        viewHolder.tvRewardP1.text = currentLevelRewards.p1?.let { computeRewards(it, archCoeff) }
        viewHolder.tvRewardP2.text = currentLevelRewards.p2?.let { computeRewards(it, archCoeff) }
        viewHolder.tvRewardP3.text = currentLevelRewards.p3?.let { computeRewards(it, archCoeff) }
        viewHolder.tvRewardP4.text = currentLevelRewards.p4?.let { computeRewards(it, archCoeff) }
        viewHolder.tvRewardP5.text = currentLevelRewards.p5?.let { computeRewards(it, archCoeff) }

        // Built from the whole row list, the donators copy, the remaining PF and the arch
        // percentage, none of which depend on position, so every row bound in one pass gets the
        // same result.
        val securize = SecuForOwnGmComputer(dataSet, donatorsList!!.toMutableList(), remainingPfForLevel, archCoeff).computeV3()


        // -1 in the first place marks a row with no profit to show, so all five profit cells are
        // blanked; in other rows all five place values must be non-null.
        if (currentLevelRewards.p1!! == -1) {
            viewHolder.tvProfitP1.text = ""
            viewHolder.tvProfitP2.text = ""
            viewHolder.tvProfitP3.text = ""
            viewHolder.tvProfitP4.text = ""
            viewHolder.tvProfitP5.text = ""

        } else {

            // P1
            val reward = computeRewards(currentLevelRewards.p1!!, archCoeff).toInt()
            // Outside own-GM mode only the estimated place is judged: green when its reward
            // exceeds a known pfToSecure, as 190 against 150, and red otherwise, including a tie.
            if (!isOwnGm && estimatedPosition == 1) {
                if (reward > pfToSecure && pfToSecure != -1) {
                    viewHolder.tvProfitP1.setTextColor(Color.GREEN)
                    viewHolder.llP1.background = context.getDrawable(R.drawable.rounded_corner_black_with_border_green)
                } else {
                    viewHolder.tvProfitP1.setTextColor(Color.RED)
                    viewHolder.llP1.background = context.getDrawable(R.drawable.rounded_corner_black_with_border_red)
                }
            } else {
                viewHolder.tvProfitP1.setTextColor(Color.WHITE)
                viewHolder.tvProfitP1.text = ""
                viewHolder.llP1.background = null
            }
            // In own-GM mode this shows the computed amount for place 1; otherwise it shows reward
            // minus pfToSecure.
            viewHolder.tvProfitP1.text = profitOrAmountToSecure(reward, securize[1])
            // In own-GM mode the selection decides the border, and the place cell becomes
            // clickable with its rounded reward; otherwise any listener left from an earlier bind
            // is removed.
            if (isOwnGm) {
                viewHolder.llP1.setOnClickListener(MyClickListener(context, sharedPreferences, reward, selection, 1, this))
                if (selection[1] != null) {
                    viewHolder.llP1.background = context.getDrawable(R.drawable.rounded_corner_black_with_border_green)
                } else {
                    viewHolder.llP1.background = null
                }
            } else {
                viewHolder.llP1.setOnClickListener(null)
            }

            // P2
            val reward2 = computeRewards(currentLevelRewards.p2!!, archCoeff).toInt()
            // Places 2 to 5 repeat the place 1 logic with their own index into securize and
            // selection.
            if (!isOwnGm && estimatedPosition == 2) {
                if (reward2 > pfToSecure && pfToSecure != -1) {
                    viewHolder.tvProfitP2.setTextColor(Color.GREEN)
                    viewHolder.llP2.background = context.getDrawable(R.drawable.rounded_corner_black_with_border_green)
                } else {
                    viewHolder.tvProfitP2.setTextColor(Color.RED)
                    viewHolder.llP2.background = context.getDrawable(R.drawable.rounded_corner_black_with_border_red)
                }
            } else {
                viewHolder.tvProfitP2.setTextColor(Color.WHITE)
                viewHolder.tvProfitP2.text = ""
                viewHolder.llP2.background = null
            }
            viewHolder.tvProfitP2.text = profitOrAmountToSecure(reward2, securize[2])
            if (isOwnGm) {
                viewHolder.llP2.setOnClickListener(MyClickListener(context, sharedPreferences, reward2, selection, 2, this))
                if (selection[2] != null) {
                    viewHolder.llP2.background = context.getDrawable(R.drawable.rounded_corner_black_with_border_green)
                } else {
                    viewHolder.llP2.background = null
                }
            } else {
                viewHolder.llP2.setOnClickListener(null)
            }

            // P3
            val reward3 = computeRewards(currentLevelRewards.p3!!, archCoeff).toInt()
            if (!isOwnGm && estimatedPosition == 3) {
                if (reward3 > pfToSecure && pfToSecure != -1) {
                    viewHolder.tvProfitP3.setTextColor(Color.GREEN)
                    viewHolder.llP3.background = context.getDrawable(R.drawable.rounded_corner_black_with_border_green)
                } else {
                    viewHolder.tvProfitP3.setTextColor(Color.RED)
                    viewHolder.llP3.background = context.getDrawable(R.drawable.rounded_corner_black_with_border_red)
                }
            } else {
                viewHolder.tvProfitP3.setTextColor(Color.WHITE)
                viewHolder.tvProfitP3.text = ""
                viewHolder.llP3.background = null
            }
            viewHolder.tvProfitP3.text = profitOrAmountToSecure(reward3, securize[3])

            if (isOwnGm) {
                viewHolder.llP3.setOnClickListener(MyClickListener(context, sharedPreferences, reward3, selection, 3, this))
                if (selection[3] != null) {
                    viewHolder.llP3.background = context.getDrawable(R.drawable.rounded_corner_black_with_border_green)
                } else {
                    viewHolder.llP3.background = null
                }
            } else {
                viewHolder.llP3.setOnClickListener(null)
            }

            // P4
            val reward4 = computeRewards(currentLevelRewards.p4!!, archCoeff).toInt()
            if (!isOwnGm && estimatedPosition == 4) {
                if (reward4 > pfToSecure && pfToSecure != -1) {
                    viewHolder.tvProfitP4.setTextColor(Color.GREEN)
                    viewHolder.llP4.background = context.getDrawable(R.drawable.rounded_corner_black_with_border_green)
                } else {
                    viewHolder.tvProfitP4.setTextColor(Color.RED)
                    viewHolder.llP4.background = context.getDrawable(R.drawable.rounded_corner_black_with_border_red)
                }
            } else {
                viewHolder.tvProfitP4.setTextColor(Color.WHITE)
                viewHolder.tvProfitP4.text = ""
                viewHolder.llP4.background = null
            }
            viewHolder.tvProfitP4.text = profitOrAmountToSecure(reward4, securize[4])
            if (isOwnGm) {
                viewHolder.llP4.setOnClickListener(MyClickListener(context, sharedPreferences, reward4, selection, 4, this))
                if (selection[4] != null) {
                    viewHolder.llP4.background = context.getDrawable(R.drawable.rounded_corner_black_with_border_green)
                } else {
                    viewHolder.llP4.background = null
                }
            } else {
                viewHolder.llP4.setOnClickListener(null)
            }

            // P5
            val reward5 = computeRewards(currentLevelRewards.p5!!, archCoeff).toInt()
            if (!isOwnGm && estimatedPosition == 5) {
                if (reward5 > pfToSecure && pfToSecure != -1) {
                    viewHolder.tvProfitP5.setTextColor(Color.GREEN)
                    viewHolder.llP5.background = context.getDrawable(R.drawable.rounded_corner_black_with_border_green)
                } else {
                    viewHolder.tvProfitP5.setTextColor(Color.RED)
                    viewHolder.llP5.background = context.getDrawable(R.drawable.rounded_corner_black_with_border_red)
                }
            } else {
                viewHolder.tvProfitP5.setTextColor(Color.WHITE)
                viewHolder.tvProfitP5.text = ""
                viewHolder.llP5.background = null
            }
            viewHolder.tvProfitP5.text = profitOrAmountToSecure(reward5, securize[5])
            if (isOwnGm) {
                viewHolder.llP5.setOnClickListener(MyClickListener(context, sharedPreferences, reward5, selection, 5, this))
                if (selection[5] != null) {
                    viewHolder.llP5.background = context.getDrawable(R.drawable.rounded_corner_black_with_border_green)
                } else {
                    viewHolder.llP5.background = null
                }

            } else {
                viewHolder.llP5.setOnClickListener(null)
            }
        }
    }

    /**
     * Own-GM mode shows a positive computed amount as "+n" and a null, zero or negative one as
     * "--". Otherwise it returns the margin: reward 190 with pfToSecure 150 gives "+40", and 140
     * gives "-10".
     */
    fun profitOrAmountToSecure(rewardForArchLevel: Int, secuWhenOwner: Int?): String {
        if (isOwnGm) {
            return if (secuWhenOwner != null && secuWhenOwner > 0) "+${secuWhenOwner}" else "--"
        } else {
            return rewardForDisplay(rewardForArchLevel - pfToSecure)
        }
    }

    /**
     * Prefixes non-negative values with a plus, so 0 shows as "+0" and -10 as "-10"; in own-GM
     * mode it always returns "+0".
     */
    fun rewardForDisplay(i: Int): String {
        if (!isOwnGm) {
            return if (i >= 0) "+$i" else i.toString()
        } else {
            return "+0"
        }
    }

    /**
     * Adds archCoeff percent to the base, then adds 0.5 before truncating, which rounds half up
     * for non-negative totals. Base 100 with 90 gives 100 + 90 + 0.5 = 190.5, shown as "190"; base
     * 15 gives 15 + 13.5 + 0.5 = 29.
     */
    fun computeRewards(p1: Int, archCoeff: Float): String {
        val p1Reward = p1.toDouble() + p1 * archCoeff / 100 + 0.5
        return "${p1Reward.toInt()}"
    }

    override fun getItemCount() = dataSet.size

    // Provide a reference to the type of views you're using
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Each row has five place cells. Each cell is a container used for borders and clicks,
         * plus a reward text and a profit text.
         */
        val llP1: View
        val llP2: View
        val llP3: View
        val llP4: View
        val llP5: View
        val tvRewardP1: TextView
        val tvProfitP1: TextView
        val tvRewardP2: TextView
        val tvProfitP2: TextView
        val tvRewardP3: TextView
        val tvProfitP3: TextView
        val tvRewardP4: TextView
        val tvProfitP4: TextView
        val tvRewardP5: TextView
        val tvProfitP5: TextView

        init {

            // Lookups run once per inflated row; recycled holders reuse these references.
            llP1 = view.findViewById(R.id.llp1)
            llP2 = view.findViewById(R.id.llp2)
            llP3 = view.findViewById(R.id.llp3)
            llP4 = view.findViewById(R.id.llp4)
            llP5 = view.findViewById(R.id.llp5)


            tvRewardP1 = view.findViewById(R.id.tvRewardP1)
            tvProfitP1 = view.findViewById(R.id.tvProfitP1)

            tvRewardP2 = view.findViewById(R.id.tvRewardP2)
            tvProfitP2 = view.findViewById(R.id.tvProfitP2)

            tvRewardP3 = view.findViewById(R.id.tvRewardP3)
            tvProfitP3 = view.findViewById(R.id.tvProfitP3)

            tvRewardP4 = view.findViewById(R.id.tvRewardP4)
            tvProfitP4 = view.findViewById(R.id.tvProfitP4)

            tvRewardP5 = view.findViewById(R.id.tvRewardP5)
            tvProfitP5 = view.findViewById(R.id.tvProfitP5)
        }
    }

    /**
     * Stores the state for the next binds, then redraws unless nothing that own-GM mode shows has
     * changed.
     */
    fun estimatedPosition(isOwnGm: Boolean, estimatedPosition: Int, pfToSecure: Int, donators: MutableList<Donator>, pfForLevel: Int, gmName: String) {
        this.estimatedPosition = estimatedPosition
        this.pfToSecure = pfToSecure
        this.gmName = gmName

        // The default is to redraw; only the own-GM case below can skip it.
        var requireRefresh = true

        // Same own GM with the same donators: refresh only when a donated amount or the PF
        // remaining for the level changed
        if (isOwnGm && this.isOwnGm == isOwnGm && this.donatorsList != null && donators.size == this.donatorsList?.size) {
            // Runs before the fields are overwritten. Equal-size lists are zipped in order, so
            // amounts [10, 20] followed by [10, 25] or [20, 10] redraw, while identical amounts
            // with unchanged remaining PF do not. Position and pfToSecure are not checked because
            // own-GM binding does not read them.
            requireRefresh = remainingPfForLevel != pfForLevel || donators.zip(this.donatorsList!!).any { (x, y) -> x.pfAmount != y.pfAmount }
        }

        // Updated only after the comparison above, which needs the previous values.
        this.isOwnGm = isOwnGm
        remainingPfForLevel = pfForLevel
        // Copied so later changes to the caller's list cannot affect the next comparison or
        // binding.
        this.donatorsList = donators.toMutableList()
        if (requireRefresh) {
            notifyDataSetChanged()
        }
    }


}
