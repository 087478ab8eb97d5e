package com.cysalio.saad.lamjarred.arabicsong;

/**
 * A running track info task as the screens keep it: the progress dialog's cancel listener and
 * onDestroy cancel it through this type. AsyncTask.cancel(boolean) implements it.
 */
interface MetadataTask {
    /**
     * This has the same signature as AsyncTask.cancel(boolean), so an AsyncTask subclass
     * implements it without extra code.
     */
    boolean cancel(boolean mayInterruptIfRunning);
}
