package com.cysalio.saad.lamjarred.arabicsong;

/** How the player gets its audio. */
public enum PlayerType
{
    /**
     * This is the only value, so every player gets its audio this way.
     */
    STREAM
}
