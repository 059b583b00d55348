/*
 * RxJava error consumer that logs only the throwable's message at error level, without its stack
 * trace.
 */
package com.poc.foesnip.views.fragment

import android.util.Log

import io.reactivex.rxjava3.functions.Consumer

object ErrorLogConsumer : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
            Log.e("TAG", "Une erreur s'est produite : ${throwable.message}")
        }
    }
