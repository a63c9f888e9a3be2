/*
 * Edits text passed in through the content extra and sends it as a MsgEditText message when the
 * complete action is chosen. Both onCreate and onNewIntent load the extra, so a reused instance
 * shows the new text. A missing extra leaves the editor's text unchanged. Home closes the screen
 * without sending anything.
 */
package com.rentevio.ik;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.rentevio.ik.msg.MsgEditText;

public class TextEditorActivity extends BaseActivity {

    public static final String EXTRA_STRING_CONTENT = "content";

    private EditText editText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.rentevio__activity_text_editor);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // The action bar is present here because the toolbar was just installed as it.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        editText = (EditText) findViewById(R.id.editText);
        String content = getIntent().getStringExtra(EXTRA_STRING_CONTENT);
        if (content != null) {
            editText.setText(content);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String content = intent.getStringExtra(EXTRA_STRING_CONTENT);
        if (content != null) {
            // Replaces any text already typed with the incoming content.
            editText.setText(content);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.rentevio__menu_text_editor, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.action_complete) {
            // The whole current text is sent, even when empty, and the activity then closes, so
            // each completion sends one message.
            String content = editText.getText().toString();
            MsgEditText msg = new MsgEditText();
            msg.content = content;
            sendMsg(msg);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
