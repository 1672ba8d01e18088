package com.dratara.nav.ui.directions

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dratara.nav.R
import com.dratara.nav.model.Instruction

/** A step's length: metres below one kilometre, else kilometres with one decimal. */
private fun stepDistance(context: Context, metres: Double): String =
    if (metres < 1000) context.getString(R.string.distance_m, metres.toInt())
    else context.getString(R.string.distance_km, metres / 1000)

/** The current step: what to do, on which street, in how far. */
@Composable
internal fun InstructionContent(instruction: Instruction, context: Context) {
    Column(Modifier.padding(12.dp)) {
        Text(instruction.instruction, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        // A blank street name adds no line instead of an empty one.
        if (instruction.streetName.isNotBlank()) Text(instruction.streetName, style = MaterialTheme.typography.bodyMedium)
        // distance is in metres. Below 1000, toInt truncates, so 850.9 shows as 850; 1000 and
        // above switch to kilometres.
        Text(stepDistance(context, instruction.distance), style = MaterialTheme.typography.bodySmall)
    }
}

/** One row of the step list; the current step is bold in the primary colour. */
@Composable
internal fun DirectionsPanelItem(
    indexedInstructions: List<IndexedValue<Instruction>>,
    currentStepIndex: Int,
    context: Context,
    index: Int,
) {
    // index is a position in this list, while i is the step's own index. The two differ when the
    // list is filtered or reordered.
    val (i, step) = indexedInstructions[index]
    // Uses the step's own index, not the list position, to match currentStepIndex.
    val isCurrent = i == currentStepIndex
    Text(
        text = "${i + 1}. ${step.instruction} · ${stepDistance(context, step.distance)}",
        modifier = Modifier.padding(vertical = 2.dp),
        fontWeight = if (isCurrent) FontWeight.Bold else FontWeight.Normal,
        color = if (isCurrent) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
        style = MaterialTheme.typography.bodySmall,
    )
}
