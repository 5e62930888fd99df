package com.lanvino.voip.ui.main

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.lanvino.voip.R

class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.app_name)
    }
}
