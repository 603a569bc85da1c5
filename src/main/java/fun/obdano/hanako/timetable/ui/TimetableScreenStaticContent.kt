package `fun`.obdano.hanako.timetable.ui

import androidx.compose.runtime.Composable

/**
 * Each lambda is a val of an object, so it is built once, when the object is first used, and every
 * caller gets that same instance. None of them takes arguments or captures local values, so one
 * shared instance serves every call site.
 */
object TimetableScreenStaticContent {
    /**
     * Each lambda_N only forwards to the timetableScreenLambdaN function with the same number.
     * Changes to what is drawn belong in that function.
     */
    internal val lambda_1: @Composable () -> Unit = {
        timetableScreenLambda1()
    }

    internal val lambda_2: @Composable () -> Unit = {
        timetableScreenLambda2()
    }

    internal val lambda_3: @Composable () -> Unit = {
        timetableScreenLambda3()
    }

    internal val lambda_4: @Composable () -> Unit = {
        timetableScreenLambda4()
    }

    internal val lambda_5: @Composable () -> Unit = {
        timetableScreenLambda5()
    }

    internal val lambda_6: @Composable () -> Unit = {
        timetableScreenLambda6()
    }

    internal val lambda_7: @Composable () -> Unit = {
        timetableScreenLambda7()
    }

    internal val lambda_8: @Composable () -> Unit = {
        timetableScreenLambda8()
    }

    internal val lambda_9: @Composable () -> Unit = {
        timetableScreenLambda9()
    }

    internal val lambda_10: @Composable () -> Unit = {
        timetableScreenLambda10()
    }

    internal val lambda_11: @Composable () -> Unit = {
        timetableScreenLambda11()
    }

    internal val lambda_12: @Composable () -> Unit = {
        timetableScreenLambda12()
    }

    internal val lambda_13: @Composable () -> Unit = {
        timetableScreenLambda13()
    }

    internal val lambda_14: @Composable () -> Unit = {
        timetableScreenLambda14()
    }

    internal val lambda_15: @Composable () -> Unit = {
        timetableScreenLambda15()
    }

    internal val lambda_16: @Composable () -> Unit = {
        timetableScreenLambda16()
    }

    internal val lambda_17: @Composable () -> Unit = {
        timetableScreenLambda17()
    }

    internal val lambda_18: @Composable () -> Unit = {
        timetableScreenLambda18()
    }
}
