package com.evvirio.core.generic.utils;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Folds many profile JSON documents into one JSON array with at most one entry per application
 * name. Merging changes the parsed holders in place.
 */
@SuppressWarnings("unused")
public class ProfileResolver
{
    /**
     * The output order of applications follows HashMap iteration, not input order. A JSON write
     * failure is wrapped in RuntimeException.
     */
    public static String getEffectiveProfiles(List<String> profileList)
    {
        try{
            Collection<AoaApplicationHolder> aoaApplicationHolders = transformProfiles(profileList);
            // An application can sit in both the internal and the external map. toMap then merges
            // it with itself, which yields the same schemas, entities and columns again.
            List<AoaApplicationHolder> collected = aoaApplicationHolders.stream()
                    .collect(Collectors.toMap(AoaApplicationHolder::getApplicationName, a -> a, ProfileResolver::mergeAoaApplicationHolders))
                    .values().stream().toList();

            ObjectMapper mapper = new ObjectMapper();
            return mapper.writeValueAsString(collected);
        }catch(IOException e){
            throw new RuntimeException(e);
        }
    }

    /**
     * Profiles whose schema structure matches exactly are collapsed here by resolving their
     * values. Differing structures are kept apart and joined later by name in
     * getEffectiveProfiles.
     */
    private static Collection<AoaApplicationHolder> transformProfiles(List<String> profileList) throws IOException
    {
        List<AoaApplicationHolder> applicationList = IAoaConfigParser.getApplicationList(profileList);
        Map<String, AoaApplicationHolder> resolvedInternalProfilesMap = new HashMap<>();
        Map<String, AoaApplicationHolder> resolvedExternalProfilesMap = new HashMap<>();

        // Both schema lists must be non-null, because the key is built before the emptiness check.
        for (AoaApplicationHolder application : applicationList) {
            // Generate profile key for internal schema
            String internalProfileKey = generateProfileKey(application, true);
            // An application with an empty internal schema adds nothing to the internal map, but
            // it may still enter the external one.
            if(!application.getInternalSchema().isEmpty()) {
                // Check if the internal profile is already resolved
                if (resolvedInternalProfilesMap.containsKey(internalProfileKey)) {
                    // If resolved, resolve conflicts and update the existing profile
                    AoaApplicationHolder existingProfile = resolvedInternalProfilesMap.get(internalProfileKey);
                    // The first profile for a key is kept and changed in place, and the later one
                    // is not added to this map. resolveConflicts covers both schema sides, so the
                    // kept profile's external schemas are resolved too.
                    resolveConflicts(existingProfile, application);
                } else {
                    // If not resolved, add it to the resolved profiles map
                    resolvedInternalProfilesMap.put(internalProfileKey, application);
                }
            }

            // Generate profile key for external schema
            String externalProfileKey = generateProfileKey(application, false);
            if(!application.getExternalSchema().isEmpty()) {
                // Check if the external profile is already resolved
                if (resolvedExternalProfilesMap.containsKey(externalProfileKey)) {
                    // If resolved, resolve conflicts and update the existing profile
                    AoaApplicationHolder existingProfile = resolvedExternalProfilesMap.get(externalProfileKey);
                    resolveConflicts(existingProfile, application);
                } else {
                    // If not resolved, add it to the resolved profiles map
                    resolvedExternalProfilesMap.put(externalProfileKey, application);
                }
            }
        }
        // Internal entries come before external ones. An application present in both maps appears
        // twice until getEffectiveProfiles merges by name.
        Collection<AoaApplicationHolder> resultProfiles = new ArrayList<>(resolvedInternalProfilesMap.values());
        resultProfiles.addAll(resolvedExternalProfilesMap.values());
        return resultProfiles;
    }

    /**
     * Parts are joined without separators. For example, application "App", schema "s", entity "E"
     * and column "id" with operator "Eq" give "AppsEidEq". Column order follows set iteration,
     * which is the profile's order for parsed entities. Profiles differing only in inputValue,
     * type or values share a key.
     */
    private static String generateProfileKey(AoaApplicationHolder application, boolean isInternalSchema) {
        // Generate a unique key for the profile based on its internal or external schema
        StringBuilder keyBuilder = new StringBuilder();
        keyBuilder.append(application.getApplicationName());

        List<AOASchemaHolder> schemaList = isInternalSchema ? application.getInternalSchema() : application.getExternalSchema();
        for (AOASchemaHolder schema : schemaList) {
            keyBuilder.append(schema.getSchemaName());
            for (AoaEntityHolder entity : schema.getEntities()) {
                keyBuilder.append(entity.getEntityName());
                for (AoaColumnHolder column : entity.getColumns()) {
                    keyBuilder.append(column.getColumnName());
                    keyBuilder.append(column.getOperator());
                }
            }
        }
        return keyBuilder.toString();
    }

    private static void resolveConflicts(AoaApplicationHolder existingProfile, AoaApplicationHolder newProfile) {
        // Resolve conflicts between existing and new profile
        resolveSchemaConflicts(existingProfile.getInternalSchema(), newProfile.getInternalSchema());
        resolveSchemaConflicts(existingProfile.getExternalSchema(), newProfile.getExternalSchema());
    }

    /**
     * Matching schemas are found by name in a full nested loop, so every equal-named pair is
     * resolved.
     */
    private static void resolveSchemaConflicts(List<AOASchemaHolder> existingSchemas, List<AOASchemaHolder> newSchemas) {
        // Resolve conflicts between existing and new schemas
        for (AOASchemaHolder existingSchema : existingSchemas) {
            for (AOASchemaHolder newSchema : newSchemas) {
                if (existingSchema.getSchemaName().equals(newSchema.getSchemaName())) {
                    resolveEntityConflicts(existingSchema.getEntities(), newSchema.getEntities());
                    // From here on, the new schema shares the existing schema's entity list, so a
                    // change made through either profile shows in both.
                    newSchema.setEntities(existingSchema.getEntities());
                }
            }
        }
    }

    /**
     * Every pair of entities with equal names is resolved, including duplicate names within either
     * list.
     */
    private static void resolveEntityConflicts(List<AoaEntityHolder> existingEntities, List<AoaEntityHolder> newEntities) {
        // Resolve conflicts between existing and new entities
        for (AoaEntityHolder existingEntity : existingEntities) {
            for (AoaEntityHolder newEntity : newEntities) {
                if (existingEntity.getEntityName().equals(newEntity.getEntityName())) {
                    resolveColumnConflicts(existingEntity.getColumns(), newEntity.getColumns());
                }
            }
        }
    }

    /**
     * Only the existing column is changed; the new one is only read. On every name match, the
     * operator, inputValue and type of the existing column and the inputValue of the new one must
     * be non-null.
     */
    private static void resolveColumnConflicts(Set<AoaColumnHolder> existingColumns, Set<AoaColumnHolder> newColumns) {
        // Resolve conflicts between existing and new columns
        for (AoaColumnHolder existingColumn : existingColumns) {
            for (AoaColumnHolder newColumn : newColumns) {
                // The Eq/In branch checks only the existing column's operator. Differing String
                // values become In with a merged list: for example, Eq "a" and Eq "b" give In
                // ("a", "b"), in HashSet order. Since that branch can turn the operator into In, a
                // column changed there never matches Gt or Lt below.
                if (existingColumn.getColumnName().equals(newColumn.getColumnName())) {
                    // Here check the column Operator.
                    // If Operator is Equal Operator or IN Operator then we need to write custom logic to concat the InputValues with operator IN.
                    if((existingColumn.getOperator().equals("Eq") || existingColumn.getOperator().equals("In"))){
                        if(!existingColumn.getInputValue().equals(newColumn.getInputValue()) && existingColumn.getType().equals("String")){
                            existingColumn.setOperator("In");
                            existingColumn.setInputValue(concatenateValues(existingColumn.getInputValue(), newColumn.getInputValue()));
                        }
                    }
                    // Check if both operators are Gt; keep the smaller bound
                    if(existingColumn.getOperator().equals("Gt") && newColumn.getOperator().equals("Gt")){
                        // Keeping the smaller bound makes the merged rule admit what either
                        // profile admitted: Gt 5 and Gt 3 leave Gt 3.
                        if(!existingColumn.getInputValue().equals(newColumn.getInputValue()) && existingColumn.getType().equals("Integer")){
                            existingColumn.setOperator("Gt");
                            try {
                                int existingValue = Integer.parseInt(existingColumn.getInputValue());
                                int newValue = Integer.parseInt(newColumn.getInputValue());
                                int minValue = Math.min(existingValue, newValue);
                                existingColumn.setInputValue(String.valueOf(minValue));
                            } catch (NumberFormatException e) {
                                // Handle the case where inputValue is not a valid integer
                                throw new RuntimeException(e);
                            }
                        }
                    }

                    // This mirrors Gt: Lt 5 and Lt 9 leave Lt 9, the larger bound. A value that is
                    // not an int, such as "5.5", throws RuntimeException.
                    if(existingColumn.getOperator().equals("Lt") && newColumn.getOperator().equals("Lt")){
                        if(!existingColumn.getInputValue().equals(newColumn.getInputValue()) && existingColumn.getType().equals("Integer")){
                            existingColumn.setOperator("Lt");
                            try {
                                int existingValue = Integer.parseInt(existingColumn.getInputValue());
                                int newValue = Integer.parseInt(newColumn.getInputValue());
                                int maxValue = Math.max(existingValue, newValue);
                                existingColumn.setInputValue(String.valueOf(maxValue));
                            } catch (NumberFormatException e) {
                                // Handle the case where inputValue is not a valid integer
                                throw new RuntimeException(e);
                            }
                        }

                    }
                }
            }
        }
    }

    /**
     * A null existing value yields "" and ignores newValue, while a null newValue throws. A value
     * starting with "(" loses its first and last characters, which assumes a closing ")". Quoting
     * is checked only at the start. For example, a and ("b", "c") give ("a", "b", "c"), with
     * element order not fixed.
     */
    private static String concatenateValues(String existingValue, String newValue) {
        if (existingValue == null) {
            return "";
        }

        // Remove parentheses if present
        if (existingValue.startsWith("(")) {
            existingValue = existingValue.substring(1, existingValue.length() - 1);
        }
        if (newValue.startsWith("(")) {
            newValue = newValue.substring(1, newValue.length() - 1);
        }

        // Add quotes if not already present
        if (!existingValue.startsWith("\"")) {
            existingValue = "\"" + existingValue + "\"";
        }
        if (!newValue.startsWith("\"")) {
            newValue = "\"" + newValue + "\"";
        }

        // Split the existing value and new value into individual elements and remove duplicates
        Set<String> uniqueValues = new HashSet<>(Arrays.asList(existingValue.split(", ")));
        // Both sides split only on ", " exactly, so "a","b" without the space stays one element.
        // Duplicates are removed only when the quoted text matches exactly.
        uniqueValues.addAll(Arrays.asList(newValue.split(", ")));

        // Join the unique elements with commas and spaces, and add parentheses
        return "(" + String.join(", ", uniqueValues) + ")";
    }

    /**
     * toMap calls this for applications with the same name. The result is a new holder, but a
     * schema whose name occurs only once is carried over as the original object.
     */
    private static AoaApplicationHolder mergeAoaApplicationHolders(AoaApplicationHolder a1, AoaApplicationHolder a2) {
        // Merge internal schemas
        List<AOASchemaHolder> mergedInternalSchema = mergeAoaSchemaHoldersList(a1.getInternalSchema(), a2.getInternalSchema());

        // Merge external schemas
        List<AOASchemaHolder> mergedExternalSchema = mergeAoaSchemaHoldersList(a1.getExternalSchema(), a2.getExternalSchema());

        // Create new application holder with merged schemas
        return new AoaApplicationHolder(a1.getApplicationName(), mergedInternalSchema, mergedExternalSchema);
    }

    /**
     * Schemas are matched by name both across and within the two lists. Output order follows
     * HashMap iteration.
     */
    private static List<AOASchemaHolder> mergeAoaSchemaHoldersList(List<AOASchemaHolder> list1, List<AOASchemaHolder> list2) {
        Map<String, AOASchemaHolder> mergedMap = new HashMap<>();

        // Merge first list
        for (AOASchemaHolder schemaHolder : list1) {
            mergedMap.merge(schemaHolder.getSchemaName(), schemaHolder, ProfileResolver::mergeAoaSchemaHolders);
        }

        // Merge second list
        for (AOASchemaHolder schemaHolder : list2) {
            mergedMap.merge(schemaHolder.getSchemaName(), schemaHolder, ProfileResolver::mergeAoaSchemaHolders);
        }

        // Convert map values to list
        return new ArrayList<>(mergedMap.values());
    }

    private static AOASchemaHolder mergeAoaSchemaHolders(AOASchemaHolder s1, AOASchemaHolder s2) {
        // Merge entities
        List<AoaEntityHolder> mergedEntities = mergeAoaEntityHoldersList(s1.getEntities(), s2.getEntities());

        // Create new schema holder with merged entities
        return new AOASchemaHolder(s1.getSchemaName(), mergedEntities);
    }

    private static List<AoaEntityHolder> mergeAoaEntityHoldersList(List<AoaEntityHolder> list1, List<AoaEntityHolder> list2) {
        Map<String, AoaEntityHolder> mergedMap = new HashMap<>();

        // Merge first list
        for (AoaEntityHolder entityHolder : list1) {
            mergedMap.merge(entityHolder.getEntityName(), entityHolder, ProfileResolver::mergeAoaEntityHolders);
        }

        // Merge second list
        for (AoaEntityHolder entityHolder : list2) {
            mergedMap.merge(entityHolder.getEntityName(), entityHolder, ProfileResolver::mergeAoaEntityHolders);
        }

        // Convert map values to list
        return new ArrayList<>(mergedMap.values());
    }

    /**
     * The result is a union of column instances, so same-named columns from both sides both
     * remain. appliedFor and sqlTableName come from e1, and the HashSet drops profile column
     * order.
     */
    private static AoaEntityHolder mergeAoaEntityHolders(AoaEntityHolder e1, AoaEntityHolder e2) {
        // Merge columns
        Set<AoaColumnHolder> mergedColumns = new HashSet<>(e1.getColumns());
        mergedColumns.addAll(e2.getColumns());

        // Create new entity holder with merged columns
        return new AoaEntityHolder(e1.getEntityName(), mergedColumns, e1.getAppliedFor(), e1.getSqlTableName());
    }

}
