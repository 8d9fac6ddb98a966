/*
 * Logs a report of competing stub examples at the given severity: first a fixed header describing
 * the consequences, then the candidates in groups. Candidates are grouped by the key of their
 * first example, and the groups are numbered from 1 in sorted key order. Within a group, each
 * CompetingExamples is numbered and printed with an assumption, its compared values, a consequence
 * and the values for each source. Nesting comes from logger.withIndentation blocks, and
 * logger.boundary separates the sections.
 */
package io.ralraro.openapi.competing

import io.ralraro.core.log.logger

class CompetingReporter(private val severity: String) {
    fun report(candidates: List<CompetingExamples>) {
        logHeader()
        logGroups(candidates)
    }

    private fun logHeader() {
        logger.log("\n$severity: Competing requests detected in the given examples")
        logger.withIndentation(2) {
            logConsequences()
        }
    }

    private fun logGroups(candidates: List<CompetingExamples>) {
        // Groups are listed in the sorted order of their keys
        val groups = candidates.groupBy { it.firstKey() }.toSortedMap()
        // mapIndexed is called only for its logging side effects, and its result is discarded; the
        // index gives the 1-based number, so keys "a" and "b" print as "1." and "2.".
        groups.keys.mapIndexed { index, key ->
            logger.withIndentation(2) {
                logKeyGroups(index, key, groups)
            }
        }
    }

    private fun logKeyGroups(index: Int, key: String, candidateGroups: Map<String, List<CompetingExamples>>) {
        logger.boundary()
        logger.log("${index + 1}. $key")
        // Every key comes from this same map, so the lookup finds a list; the ?. would simply log
        // nothing if it did not.
        candidateGroups[key]?.mapIndexed { subindex, group ->
            logger.withIndentation(4) {
                logGroup(subindex, group)
            }
        }
    }

    private fun logConsequences() {
        logger.log("This may have consequences")
        logger.withIndentation(2) {
            logStubBehaviour()
        }
    }

    private fun logStubBehaviour() {
        logger.log("- Ralraro stub server will pick any one example which matches the incoming request to serve its response and ignore the other examples")
        logger.log("- The user may not even realise that there are multiple examples matching the incoming request. Thus, the response from Ralraro stub may not be the one that the user expects, resulting in confusion")
    }

    private fun logGroup(index: Int, competingExamples: CompetingExamples) {
        logger.boundary()
        logger.log("Group ${index + 1}:")
        logger.withIndentation(4) {
            logExample(competingExamples)
        }
    }

    private fun logExample(competingExamples: CompetingExamples) {
        logger.boundary()
        val competingInfos = competingExamples.competitorsOfFirst()
        // describeAssumption returns a pair, but the consequence is logged only when the match
        // type is not EQUAL_VALUE; for EQUAL_VALUE, only the sources are listed.
        val (assumption, consequence) = competingInfos.describeAssumption()
        logger.log(assumption)
        if (competingInfos.matchTypeOf() != MatchType.EQUAL_VALUE) {
            logger.withIndentation(6) {
                logValues(competingInfos)
            }
            logger.boundary()
            logger.log(consequence)
        }
        logger.withIndentation(2) {
            logSources(competingInfos, competingExamples)
        }
        logger.boundary()
        logger.log("Which example should Ralraro pick to send the response?")
    }

    private fun logSources(competingInfos: List<CompetingInfo>, competingExamples: CompetingExamples) {
        // With EQUAL_VALUE, one boundary goes before the whole source list; otherwise, each source
        // gets its own boundary inside the loop.
        if (competingInfos.matchTypeOf() == MatchType.EQUAL_VALUE) {
            logger.boundary()
        }
        // Sources are printed in alphabetical order, each followed by the values recorded for it.
        competingExamples.sortedNames().map { sourceName ->
            if (competingInfos.matchTypeOf() != MatchType.EQUAL_VALUE) {
                logger.boundary()
            }
            logger.log("- $sourceName")
            logger.withIndentation(4) {
                logSourceValues(competingInfos, sourceName)
            }
        }
    }

    private fun logValues(competingInfos: List<CompetingInfo>) {
        // Each combined entry prints its key followed by its values as rendered by
        // toStringLiteral.
        competingInfos.combineExamples().forEach { (key, values) ->
            logger.log("- $key: ${values.toStringLiteral()}")
        }
    }

    private fun logSourceValues(competingInfos: List<CompetingInfo>, sourceName: String) {
        // Only the entries that examplesForKey returns for this source name are printed.
        competingInfos.examplesForKey(sourceName).forEach { (key, values) ->
            logger.log("- $key: ${values.toStringLiteral()}")
        }
    }
}
