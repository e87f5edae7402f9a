package com.github.stkent.amplify.tracking.rules;

import com.github.stkent.amplify.tracking.interfaces.IEventBasedRule;

/*
 * Stand-in for Amplify's MaximumCountRule (see Amplify): the prompt is allowed while the event
 * happened fewer times than the maximum.
 */
public class MaximumCountRule implements IEventBasedRule<Integer> {
    public final int maximumCount;

    public MaximumCountRule(int maximumCount) {
        this.maximumCount = maximumCount;
    }

    @Override
    public boolean shouldAllowFeedbackPrompt(Integer count) {
        return count < maximumCount;
    }
}
