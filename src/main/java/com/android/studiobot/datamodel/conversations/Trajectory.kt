package com.android.studiobot.datamodel.conversations

/**
 * A trajectory is a list of steps that captures a single conversation
 * "trajectory".
 */
interface Trajectory {

  val id: String

  /**
   * Holds all steps, apart from the execution and timeline lists below.
   */
  val steps: List<Step>

  /**
   * Steps needed for the execution of the trajectory.
   */
  val executionSteps: List<Step>

  /**
   * Steps relevant to visualize in the timeline.
   */
  val timelineSteps: List<Step>
}
