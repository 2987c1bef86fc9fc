/*
 * Shows a full-screen form for naming a template and saving it, driven by the state of
 * TemplateViewModel. On entry it calls model.start in "save" mode with srcId, then reads the state
 * in a lifecycle-aware way. Both the header's save label and the keyboard's Done action call
 * model.save. The toast and finished fields work as one-shot signals: each is handed to the caller
 * and then consumed on the model.
 */
package com.bradelor.ordo.ui.tpl

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import com.bradelor.ordo.ui.theme.OrdoTokens

@Composable
fun TemplateEditScreen(
  srcId: Long,
  onClose: () -> Unit,
  onToast: (String) -> Unit,
  model: TemplateViewModel = viewModel(),
) {
  val state by model.state.collectAsStateWithLifecycle()
  val colors = OrdoTokens.colors

  // Keyed on srcId, so start runs again only when the source id changes, not on every
  // recomposition.
  LaunchedEffect(srcId) { model.start("save", srcId) }
  // Runs whenever state.toast changes and does nothing when it is null; consumeToast is called
  // after forwarding so the model can clear the message.
  LaunchedEffect(state.toast) { state.toast?.let { onToast(it); model.consumeToast() } }
  // consumeFinished is called before onClose, so the flag is reset before the caller leaves this
  // screen.
  LaunchedEffect(state.finished) {
    if (state.finished) {
      model.consumeFinished()
      onClose()
    }
  }

  Column(
    modifier = Modifier
      .fillMaxSize()
      .background(colors.bgPage)
      .statusBarsPadding(),
  ) {
    Row(
      modifier = Modifier
        .fillMaxWidth()
        .height(56.dp)
        .padding(horizontal = 16.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Text("取消", color = colors.textSecondary, fontSize = 15.sp, modifier = Modifier.clickable(onClick = onClose))
      Spacer(Modifier.weight(1f))
      Text("存为模板", color = colors.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
      Spacer(Modifier.weight(1f))
      // While state.busy is set, the label is greyed out and its click is disabled.
      Text(
        "保存",
        color = if (state.busy) colors.textTertiary else colors.brand,
        fontSize = 15.sp,
        modifier = Modifier.clickable(enabled = !state.busy, onClick = { model.save() }),
      )
    }
    Column(
      modifier = Modifier
        .fillMaxWidth()
        .padding(16.dp)
        .imePadding(),
    ) {
      Text("模板名称", color = colors.textTertiary, fontSize = 12.sp)
      OutlinedTextField(
        value = state.saveName,
        onValueChange = model::setSaveName,
        singleLine = true,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { model.save() }),
        modifier = Modifier
          .fillMaxWidth()
          .padding(top = 6.dp),
      )
      // Shows the model's previewSummary after a "will save:" prefix, so the user sees what the
      // template will hold.
      Text(
        "将保存：${state.previewSummary}",
        color = colors.textTertiary,
        fontSize = 12.sp,
        modifier = Modifier.padding(top = 12.dp),
      )
    }
  }
}
