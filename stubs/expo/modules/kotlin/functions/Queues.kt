// Stand-in for the Expo modules runtime, which can't run here: the queue a function asks to run on.
package expo.modules.kotlin.functions

enum class Queues { MAIN }
