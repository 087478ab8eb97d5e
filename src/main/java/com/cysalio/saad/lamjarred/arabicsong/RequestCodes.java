package com.cysalio.saad.lamjarred.arabicsong;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out distinct request codes, so that pending intents do not replace each other. */
public final class RequestCodes
{
    private static final AtomicInteger last = new AtomicInteger();

    private RequestCodes()
    {
    }

    public static int next()
    {
        // Atomic, so concurrent callers never get the same code; the first code is 1.
        return last.incrementAndGet();
    }
}
