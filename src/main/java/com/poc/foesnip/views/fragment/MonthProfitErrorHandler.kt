/*
 * RxJava error consumer that prints the throwable's stack trace to standard error.
 */
package com.poc.foesnip.views.fragment

import io.reactivex.rxjava3.functions.Consumer

object MonthProfitErrorHandler : Consumer<Throwable> {
    override fun accept(it: Throwable) {
        it.printStackTrace()
    }
}
