/*
 * Only inflates ac_instruction; the manual's text and layout come entirely from that layout
 * resource.
 */
package com.ralrezo.activities

import android.os.Bundle
import android.support.v7.app.AppCompatActivity

import com.ralrezo.R

/**
 * The user manual.
 */
class InstructionActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ac_instruction)
    }
}
