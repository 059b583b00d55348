/*
 * RxJava error consumer that only prints the failure's stack trace to standard error.
 */
package com.poc.foesnip.views.fragment

import io.reactivex.rxjava3.functions.Consumer

object UnfoundTresoErrorHandler : Consumer<Throwable> {
    override fun accept(it: Throwable) {
        it.printStackTrace()
    }
}
