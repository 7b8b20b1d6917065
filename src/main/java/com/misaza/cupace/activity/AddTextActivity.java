/*
 * Text entry screen for a text layer: when extra "type" is 1 the field starts with extra "text",
 * otherwise it starts as the layout leaves it. The done button returns RESULT_OK with a copy of
 * every incoming extra plus the field's current text, so callers read the style back from the
 * extras they sent.
 */
package com.misaza.cupace.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.cutpaste.makeup.photo.R;

/**
 * Edits the text of a text layer. Extra "type" is 0 for a new layer and 1 for an edited one,
 * which comes with its text and style in the same extras that this screen returns.
 */
public class AddTextActivity extends BaseActivity {
    private EditText editText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_text);
        editText = findViewById(R.id.editTextContent);
        if (getIntent().getIntExtra("type", 0) == 1) {
            editText.setText(getIntent().getStringExtra("text"));
        }
        findViewById(R.id.buttonTextDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // type and style go back as they came, with the edited text
                Intent result = new Intent().putExtras(getIntent());
                // Put after putExtras so the edited text replaces the incoming "text" extra.
                result.putExtra("text", editText.getText().toString());
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }
}
