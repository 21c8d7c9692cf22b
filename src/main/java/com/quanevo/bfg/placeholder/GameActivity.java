/*
 * Records itself in a static field, opens the app's private SharedPreferences and then starts the
 * More Games screen, so other classes reach the activity and the preferences through statics.
 * Because m_SharedPreferences is null until onCreate runs, setIsMoreGamesCacheReady and
 * deUnlockGame must only be called after that.
 */
package com.quanevo.bfg.placeholder;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.quanevo.bfg.placeholder.UI.MoreGames;

/**
 * The app's start and the game's activity. The game itself is not part of this code.
 */
public class GameActivity extends AppCompatActivity {

    /**
     * Shared by all instances, and every onCreate reassigns it to the same file, which is named
     * after the package.
     */
    public static SharedPreferences m_SharedPreferences;

    private static GameActivity m_GameActivity;

    public static GameActivity getGameActivity() {
        return m_GameActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // WebDownloadTask.onPostExecute reaches the activity through this field to set the cache
        // flag, and it always points at the most recently created instance.
        m_GameActivity = this;
        m_SharedPreferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        // Opening the app shows the More Games screen over the game.
        startActivity(new Intent(this, MoreGames.class));
    }

    public void setIsMoreGamesCacheReady(boolean a_isReady) {
        m_SharedPreferences.edit().putBoolean("IsMoreGamesCacheReady", a_isReady).apply();
    }

    /**
     * Locks the full game again.
     */
    public void deUnlockGame() {
        m_SharedPreferences.edit().putBoolean("IsGameUnlocked", false).apply();
    }
}
