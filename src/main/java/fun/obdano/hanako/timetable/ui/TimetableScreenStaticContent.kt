/*
 * Holds the timetable screen's fixed labels, titles, placeholder and icons as parameterless
 * composable lambdas, each calling one composable that takes no arguments. Because they are vals
 * on an object, each lambda is created once, when the object initializes, and every read returns
 * that same instance.
 */
package `fun`.obdano.hanako.timetable.ui

import androidx.compose.runtime.Composable

object TimetableScreenStaticContent {
    /**
     * Each lambda only forwards to the function of the same name, capitalised, in
     * TimetableScreen.kt. Changes to what is drawn belong in that function.
     */
    internal val cancelText: @Composable () -> Unit = {
        CancelText()
    }

    /**
     * Since no field takes parameters, anything a label shows must come from inside the composable
     * it calls.
     */
    internal val importText: @Composable () -> Unit = {
        ImportText()
    }

    internal val shareCodeImportText: @Composable () -> Unit = {
        ShareCodeImportText()
    }

    internal val shareCodePlaceholder: @Composable () -> Unit = {
        ShareCodePlaceholder()
    }

    internal val shareCodeTitle: @Composable () -> Unit = {
        ShareCodeTitle()
    }

    internal val doneText: @Composable () -> Unit = {
        DoneText()
    }

    internal val confirmText: @Composable () -> Unit = {
        ConfirmText()
    }

    /**
     * Icon fields share the text fields' type, so only the name tells them apart.
     */
    internal val addCourseIcon: @Composable () -> Unit = {
        AddCourseIcon()
    }

    internal val importIcon: @Composable () -> Unit = {
        ImportIcon()
    }

    internal val shareIcon: @Composable () -> Unit = {
        ShareIcon()
    }

    internal val moreIcon: @Composable () -> Unit = {
        MoreIcon()
    }

    internal val previousWeekIcon: @Composable () -> Unit = {
        PreviousWeekIcon()
    }

    internal val nextWeekIcon: @Composable () -> Unit = {
        NextWeekIcon()
    }

    internal val importFileText: @Composable () -> Unit = {
        ImportFileText()
    }

    internal val importFromSchoolSystemText: @Composable () -> Unit = {
        ImportFromSchoolSystemText()
    }

    internal val generateShareCodeText: @Composable () -> Unit = {
        GenerateShareCodeText()
    }

    internal val editButtonText: @Composable () -> Unit = {
        EditButtonText()
    }

    internal val switchTimetableIcon: @Composable () -> Unit = {
        SwitchTimetableIcon()
    }
}
