/*
 * Wraps calls on services, Hibernate DAOs and Spring Data JPA repositories in Hibernate session
 * filters built from the current customer's AOA profile JSON, and masks PII fields in service
 * results. Each advice checks the AOA_ENABLED property, works out the entity class from generic
 * type arguments, and passes its simple name and the profile to enableFilters. enableFilters
 * builds filter names from entity, column and operator and binds values through
 * enableFilterWithParameter and convertToType. Each call records the names it enabled in its own
 * list, which disableFilters walks in a finally block. Exceptions are logged and rethrown as
 * BusinessException.
 */
package com.evvirio.core.generic.utils;

import com.evvirio.core.generic.dao.GenericRepository;
import com.evvirio.core.generic.dao.impl.HibernateGenericDao;
import com.evvirio.core.generic.exceptions.application.BusinessException;
import com.evvirio.core.generic.utils.wrapper.AOASchemaHolder;
import com.evvirio.core.generic.utils.wrapper.AoaApplicationHolder;
import com.evvirio.core.generic.utils.wrapper.AoaColumnHolder;
import com.evvirio.core.generic.utils.wrapper.AoaEntityHolder;
import com.evvirio.core.generic.utils.wrapper.AoaObjectEntityPropertiesHolder;
import com.evvirio.product.security.spring.userdetails.CustomerInfo;

import jakarta.persistence.EntityManager;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.hibernate.Filter;
import org.hibernate.Session;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.ResolvableType;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Component;
import org.springframework.transaction.support.TransactionSynchronizationManager;

@Aspect
@Component(value = "AOAFilterAspect")
public class AOAFilterAspect {

	/**
	 * Unwrapped to a Hibernate Session for enabling and disabling filters, and also used to flush
	 * and detach entities before they are masked.
	 */
	@Autowired
	private EntityManager entityManager;

	/**
	 * Supplies the profile JSON, application name and PII flag of the logged-in customer, plus the
	 * values that "$user." inputs resolve to.
	 */
	@Autowired
	private CustomerInfo customerInfo;

	private static Logger logger = LogManager.getLogger(AOAFilterAspect.class);

	/**
	 * The entity is the second type argument of the target's generic superclass. For example, a
	 * target declared as extending X<Long, Order> gives Order. The target is the bean behind the
	 * proxy, so its own declaration is read. A superclass with fewer than two type arguments, or
	 * with no concrete class as the second one, skips the inner block entirely.
	 */
	@Around("execution(* com.evvirio..*.AbstractService.*(..))  && !bean(UserDaoImpl)")
	public Object applyFiltersForAbstractService(ProceedingJoinPoint joinPoint) throws Throwable {
		Object result = null;
		try {
			String aoaEnabled = ConfigUtil.getConfigProp("AOA_ENABLED");
			logger.debug("AOA enabled comin is " + aoaEnabled);

			// Only a case-insensitive "true" turns filtering on. A missing property or any other
			// value just proceeds.
			if (null != aoaEnabled && aoaEnabled.equalsIgnoreCase("true")) {
				// The list is created per call, so each call later disables exactly the filter
				// names it enabled itself.
				List<String> appliedFilters = new ArrayList<>(); // Track applied filters

					Session session = entityManager.unwrap(Session.class);
					logger.debug("Coming inside AbstractService intercept ");

					Object target = joinPoint.getTarget();
					Type genericSuperclass = target.getClass().getGenericSuperclass();
					logger.debug("Class Super class name " + genericSuperclass.getClass().getSimpleName());

					if (genericSuperclass instanceof ParameterizedType) {
						
						ParameterizedType parameterizedType = (ParameterizedType) genericSuperclass;
						Type[] typeArguments = parameterizedType.getActualTypeArguments();
						
						// A generic parameter left open here is a TypeVariable, not a Class, so it
						// does not pass this check.
						if (typeArguments.length > 1 && typeArguments[1] instanceof Class<?>) {
							logger.debug("going into if block");
							  
							Class<?> entityType = (Class<?>) typeArguments[1];
							String entityClassName = entityType.getSimpleName();
							logger.debug("Entity Class name coming is=====" + entityType.getCanonicalName()
									+ "====Name===" + entityType.getSimpleName());
							logger.debug("getting customer Info object in AOAFILTERASPECT CLAS++++++++ {}", customerInfo.toString());
							// Filters need both a customer and a profile JSON. Without them the
							// call runs unfiltered, but masking below still applies.
							if (null != customerInfo.getCustomerInfo() && null != customerInfo.getAOAProfileJson()) {
								try {
									// Enable the filter
									enableFilters(entityClassName, customerInfo.getAOAProfileJson(), session, appliedFilters);

									// Execute the method
									logger.debug("Going to apply the Filter and get the Result ");
									result = joinPoint.proceed(); // Continue with method execution
								} finally {
									// Disable the filter, also when the method fails
									logger.debug("Going to Disable  the Filter");
									disableFilters(session, appliedFilters);
								}

							} else {
								logger.debug("User does not have AOA Json");
								result = joinPoint.proceed(); // Continue with method execution
							}
							// Masking runs after the filters are off, on both paths. It edits the
							// returned entities in place, so the caller receives the masked
							// objects.
							applyMasking(result, entityType);

						}
					} else {
						logger.debug("Not able to cast the class");
						result = joinPoint.proceed(); // Continue with method execution
					}
			} else {
				logger.debug("AOA is disabled ");
				result = joinPoint.proceed(); // Continue with method execution
			}
		} catch (Exception e) {
			logger.error(" Error aplying AOA " + e.getMessage() + " Trace is " + ExceptionUtils.getStackTrace(e));
			throw new BusinessException("Exception coming during process " + e.getMessage());
		}

		// This block only logs; the result is returned as it is.
		if (result instanceof Optional) {
            Optional<?> optionalResult = (Optional<?>) result;
            if (optionalResult.isPresent()) {
                logger.debug("Result is present: " + optionalResult.get());
            } else {
                logger.debug("Result is not present");
            }
        } else {
        	  logger.debug("Result is not an Optional, class: " + (result != null ? result.getClass().getName() : "null"));
        }
		return result;
	}

	private void applyMasking(Object result, Class<?> entityType) {
		logger.debug("PII Enabled Allowed for user " + customerInfo.isPIIAllowed());
		if (null != customerInfo.isPIIAllowed() && !customerInfo.isPIIAllowed()) {

			Field[] fields = entityType.getDeclaredFields();
			for (Field field : fields) {
				if (field.isAnnotationPresent(PII.class)) {
					PII piiAnnotation = field.getAnnotation(PII.class);
					String columnType = piiAnnotation.columnType();
					String fieldName = field.getName();

					logger.debug("Field Name coming is " + fieldName + " column Type is " + columnType);

					if (columnType.equalsIgnoreCase("String")) {
						String maskedValue = "M****D";
						maskFieldInResult(result, fieldName, maskedValue);
					}
				}
			}
		}
	}

	/**
	 * An AdvanceSearchResult is unwrapped to its results and an Optional to its value, and an
	 * empty Optional becomes null. A List is masked element by element; anything else is treated
	 * as one entity. applyMasking calls this once per PII field, so two PII fields mean two
	 * flushes.
	 */
	private void maskFieldInResult(Object result, String fieldName, String maskedValue) {
		logger.debug("Going to mask filed " + fieldName);
		if (result instanceof AdvanceSearchResult) {
			result = ((AdvanceSearchResult<?>) result).getResults();
		}
		if (result instanceof Optional) {
			result = ((Optional<?>) result).orElse(null);
		}
		if (TransactionSynchronizationManager.isActualTransactionActive()) {
			entityManager.flush(); // what is pending is written before the masked entities are let go
		}
		if (result instanceof List) {
			List<?> entities = (List<?>) result;
			for (Object entity : entities) {
				maskField(entity, fieldName, maskedValue);
			}
		} else {
			maskField(result, fieldName, maskedValue);
		}
	}

	/**
	 * getDeclaredField looks only at the entity's runtime class, not its superclasses. Any
	 * failure, such as a null entity from an empty Optional or a missing field, is logged and
	 * swallowed, so masking never fails the call.
	 */
	private void maskField(Object entity, String fieldName, String maskedValue) {
		logger.debug("MAsking Working for " + fieldName);
		try {
			Field entityField = entity.getClass().getDeclaredField(fieldName);
			// Only managed entities are detached; an object the persistence context does not hold
			// is simply modified.
			if (entityManager.contains(entity)) {
				entityManager.detach(entity); // so that no flush writes the masked value
			}
			entityField.setAccessible(true);
			entityField.set(entity, maskedValue);
		} catch (Exception e) {
			logger.error("Error masking field " + fieldName + ": " + e.getMessage());
		}
	}

	/**
	 * This follows the same flow as the other advices. Here the entity is the first type argument
	 * of a GenericRepository-typed interface that the target class implements.
	 */
	public Object applyFiltersForGenericRepository(ProceedingJoinPoint joinPoint) throws Throwable {
		Object result = null;
		try {
			logger.debug("Going to applyFiltersForGenericRepository");
			String aoaEnabled = ConfigUtil.getConfigProp("AOA_ENABLED");
			if (null != aoaEnabled && aoaEnabled.equalsIgnoreCase("true")) {
				List<String> appliedFilters = new ArrayList<>(); // Track applied filters

				Session session = entityManager.unwrap(Session.class);
				logger.debug("Coming inside GenericRepository intercept");

				Object target = joinPoint.getTarget();
				Class<?> targetClass = target.getClass();
				logger.debug("Class Super class name " + targetClass.getSimpleName());

				// getGenericInterfaces returns only the interfaces the target class declares
				// itself, not ones inherited through superclasses.
				Type[] genericInterfaces = targetClass.getGenericInterfaces();
				for (Type genericInterface : genericInterfaces) {
					if (genericInterface instanceof ParameterizedType) {
						ParameterizedType parameterizedType = (ParameterizedType) genericInterface;
						Type rawType = parameterizedType.getRawType();

						// isAssignableFrom also accepts interfaces that extend GenericRepository,
						// not just GenericRepository itself.
						if (rawType instanceof Class<?> && GenericRepository.class.isAssignableFrom((Class<?>) rawType)) {
							Type[] typeArguments = parameterizedType.getActualTypeArguments();
							if (typeArguments.length > 0 && typeArguments[0] instanceof Class<?>) {
								Class<?> entityType = (Class<?>) typeArguments[0];
								String entityClassName = entityType.getSimpleName();
								logger.debug("Entity Class name coming is=====" + entityType.getCanonicalName()
										+ "====Name===" + entityType.getSimpleName());

								if (null != customerInfo.getCustomerInfo() && null != customerInfo.getAOAProfileJson()) {
									try {
										// Enable the filter
										enableFilters(entityClassName, customerInfo.getAOAProfileJson(), session, appliedFilters);

										// Execute the method
										logger.debug("Going to apply the Filter and get the Result");
										result = joinPoint.proceed(); // Continue with method execution
									} finally {
										// Disable the filter, also when the method fails
										logger.debug("Going to Disable the Filter");
										disableFilters(session, appliedFilters);
									}
								} else {
									logger.debug("User does not have AOA Json");
									result = joinPoint.proceed(); // Continue with method execution
								}
								// The method returns at the first matching interface, so later
								// interfaces are not examined.
								return result;
							}
						}
					}
				}
				// This is reached when no interface matched; the call runs without filters.
				logger.debug("Not able to cast or no GenericRepository interface found");
				result = joinPoint.proceed(); // Continue with method execution

			} else {
				result = joinPoint.proceed(); // Continue with method execution if AOA is disabled
			}
		} catch (Exception e) {
			logger.error("Error applying AOA " + e.getMessage() + " Trace is " + ExceptionUtils.getStackTrace(e));
			throw new BusinessException("Exception coming during process " + e.getMessage());
		}

		return result;
	}

	/**
	 * Intercepts methods in classes implementing HibernateGenericDao and applies
	 * filters.
	 *
	 * @param joinPoint           the join point
	 * @return the result of the method execution
	 * @throws Throwable if an error occurs
	 */
	// HibernateGenericDao is matched statically: Spring AOP takes !bean() as false in a pointcut that needs a
	// run-time test, as this(hibernateGenericDao) did, so that advice never ran
	@Around("execution(* com.evvirio..*.dao.*.*(..)) && execution(* com.evvirio.core.generic.dao.impl.HibernateGenericDao+.*(..)) && !bean(UserDaoImpl)")
	public Object applyFiltersForHibernateGenericDao(ProceedingJoinPoint joinPoint) throws Throwable {
		// getThis is the proxy rather than the target. The cast relies on the proxy being a
		// HibernateGenericDao subtype.
		HibernateGenericDao<?, ?> hibernateGenericDao = (HibernateGenericDao<?, ?>) joinPoint.getThis();
		Object result = null;
		try {
			logger.debug("Coming inside HibernateGenericDao intercept ");
			String aoaEnabled = ConfigUtil.getConfigProp("AOA_ENABLED");
			List<String> appliedFilters = new ArrayList<>(); // Track applied filters

			// In this advice only a non-null value other than "true" takes the early exit.
			if (null != aoaEnabled && !aoaEnabled.equalsIgnoreCase("true")) {
				logger.debug("AOA is disabled");
				return joinPoint.proceed(); // Continue with method execution if AOA is disabled
			}

			String loggedInUserAppName = null;
			if (null != customerInfo.getCustomerInfo()) {
				loggedInUserAppName = customerInfo.getApplicationName();
				logger.debug("Loggeg in user is " + customerInfo.getUsername() + " ApplicationName "
						+ loggedInUserAppName);
			}

			// The application name serves only as a gate here; its value is never compared with
			// anything.
			if (null != loggedInUserAppName) {
				logger.debug("Inside Apply Filters for Hibernate for AOA");

				Session session = entityManager.unwrap(Session.class); // Ensure this retrieves the Hibernate session
																		// correctly

				// Get the class hierarchy of the implementation
				Class<?> daoClass = hibernateGenericDao.getClass();

				// Traverse the class hierarchy to find the generic superclass
				Type genericSuperclass = null;
				// The runtime class may be a subclass whose direct superclass is a plain Class.
				// Example: ProxyOfOrderDao extends OrderDao, which extends
				// HibernateGenericDao<Long, Order>. The first pass sees OrderDao (not
				// parameterized) and climbs. The second pass finds HibernateGenericDao<Long,
				// Order>. The loop stops before Object when nothing matches.
				while (daoClass.getSuperclass() != null) {
					genericSuperclass = daoClass.getGenericSuperclass();
					logger.debug("Class Super class name " + genericSuperclass.getClass().getSimpleName());

					if (genericSuperclass instanceof ParameterizedType) {
						break;
					}
					daoClass = daoClass.getSuperclass();
				}

				logger.debug("Generic Super class name " + genericSuperclass.getClass().getSimpleName());

				if (genericSuperclass instanceof ParameterizedType) {
					ParameterizedType parameterizedType = (ParameterizedType) genericSuperclass;
					// This assumes at least two type arguments with a concrete class second.
					// Otherwise the index or the cast throws, and the catch turns that into a
					// BusinessException.
					Class<?> entityClass = (Class<?>) parameterizedType.getActualTypeArguments()[1]; // Entity class is
																										// the second
																										// type argument
					logger.debug("Entity Class name coming is=====" + entityClass.getCanonicalName() + "====Name==="
							+ entityClass.getSimpleName());

					String entityClassName = entityClass.getSimpleName();
					if (null != customerInfo.getCustomerInfo() && null != customerInfo.getAOAProfileJson()) {
						try {
							// Enable the filters
							enableFilters(entityClassName, customerInfo.getAOAProfileJson(), session, appliedFilters);                                             

							// Execute the method
							logger.debug("Going to apply the Filter and get the Result ");
							result = joinPoint.proceed(); // Continue with method execution
						} finally {
							// Disable the filters, also when the method fails
							logger.debug("Going to Disable  the Filter");
							disableFilters(session, appliedFilters);
						}

					} else {
						logger.debug("User does not have AOA Json");
						result = joinPoint.proceed(); // Continue with method execution
					}
				} else {
					logger.debug("Class is not Parameterized ");
					result = joinPoint.proceed(); // Continue with method execution
				}
			} else {
			    logger.debug("User does not have Application name assiged ");
			    result = joinPoint.proceed(); // Continue with method execution
			}
		} catch (Exception e) {
			logger.error(" Error aplying AOA " + e.getMessage() + " Trace is " + ExceptionUtils.getStackTrace(e));
			throw new BusinessException("Exception coming during process " + e.getMessage());

		}

		return result;
	}

	/**
	 * Intercepts methods in classes extending JpaRepository to apply filters.
	 *
	 * @param joinPoint     the join point
	 * @return the result of the method execution
	 * @throws Throwable if an error occurs
	 */
	@Around("execution(* org.springframework.data.jpa.repository.JpaRepository+.*(..)) && !bean(UserDaoImpl)")
	public Object applyFiltersForJpaRepository(ProceedingJoinPoint joinPoint)
			throws Throwable {
		logger.debug("Coming inside JpaRepository intercept ");
		// The property is read outside the try, so a failure here propagates without being wrapped
		// in BusinessException.
		String aoaEnabled = ConfigUtil.getConfigProp("AOA_ENABLED");
		List<String> appliedFilters = new ArrayList<>(); // Track applied filters
		Object result = null;
		try {
			if (null != aoaEnabled && !aoaEnabled.equalsIgnoreCase("true")) {
				logger.debug("AOA is disabled");
				return joinPoint.proceed(); // Continue with method execution if AOA is disabled
			}

			String loggedInUserAppName = null;
			if (null != customerInfo.getCustomerInfo()) {
				loggedInUserAppName = customerInfo.getApplicationName();
				logger.debug("Loggeg in user is " + customerInfo.getUsername() + " ApplicationName "
						+ loggedInUserAppName);
			}

			if (null != loggedInUserAppName) {
				logger.debug("Inside Apply Filters for Hibernate for AOA");

				Session session = entityManager.unwrap(Session.class); // Ensure this retrieves the Hibernate session
																		// correctly

				// Resolve the entity type from the repository interface of the proxy (the target,
				// SimpleJpaRepository, has only type variables)
				Class<?> entityClass = ResolvableType.forInstance(joinPoint.getThis()).as(JpaRepository.class).resolveGeneric(0);
				// resolveGeneric returns null when the type cannot be resolved. getSimpleName then
				// throws into the catch below.
				String entityClassName = entityClass.getSimpleName();
				logger.debug("Entity Class name coming is=====" + entityClass.getCanonicalName() + "====Name==="
						+ entityClass.getSimpleName());

				if (null != customerInfo.getCustomerInfo() && null != customerInfo.getAOAProfileJson()) {
					try {
						// Enable the filters
						enableFilters(entityClassName, customerInfo.getAOAProfileJson(), session, appliedFilters);

						// Execute the method
						logger.debug("Going to apply the Filter and get the Result ");
						result = joinPoint.proceed(); // Continue with method execution
					} finally {
						// Disable the filters, also when the method fails
						logger.debug("Going to Disable  the Filter");
						disableFilters(session, appliedFilters);
					}

				} else {
					logger.debug("User does not have AOA Json");
					result = joinPoint.proceed(); // Continue with method execution
				}
			} else {
				// This is reached when there is no customer info or no application name.
				logger.debug("Class is not Parameterized ");
				result = joinPoint.proceed(); // Continue with method execution
			}
		} catch (Exception e) {
			logger.error(" Error aplying AOA " + e.getMessage() + " Trace is " + ExceptionUtils.getStackTrace(e));
			throw new BusinessException("Exception coming during process " + e.getMessage());
		}

		return result;
	}

	/**
	 * Maps a key, matched case-insensitively, to a value of the given customer. Most keys give a
	 * String; geography levels and skills give a comma-joined String; BIRTHDATE returns the raw
	 * birth date object. An unknown key comes back as the key itself, e.g. "region" gives
	 * "region".
	 */
	public static Object getCustomerInfoValue(String inputValue, CustomerInfo customerCompleteInfo) {
		logger.debug("going into getCustomerInfoValue " + inputValue);
		String value = inputValue;

		switch (inputValue.toUpperCase()) {
		case "FIRSTNAME":
			value = customerCompleteInfo.getUserFullname();
			break;
		case "USERNAME":
			value = customerCompleteInfo.getUsername();
			break;
		case "USERID":
			value = String.valueOf(customerCompleteInfo.getUserId());
			break;
		case "BUSINESSUNIT":
			value = customerCompleteInfo.getBusinessUnitName();
			break;
		case "BIRTHDATE":
			return customerCompleteInfo.getBirthDate();
		case "GENDER":
			value = customerCompleteInfo.getGender();
			break;
		case "ORGROLE":
			value = customerCompleteInfo.getOrgRoleName();
			break;
		case "ORGROLEID":
			value = customerCompleteInfo.getOrgRoleId();
			break;
		case "ACTIVEUSERSPACENAME":
			value = customerCompleteInfo.getActiveUserSpaceName();
			break;
		case "ACTIVEUSERSPACEID":
			value = customerCompleteInfo.getActiveUserSpaceId();
			break;
		case "PRIMARYGEOL1":
			return getCommaSeparatedString(customerCompleteInfo.getGeography("primaryGeoL1"));
		case "PRIMARYGEOL2":
			return getCommaSeparatedString(customerCompleteInfo.getGeography("primaryGeoL2"));
		case "PRIMARYGEOL3":
			return getCommaSeparatedString(customerCompleteInfo.getGeography("primaryGeoL3"));
		case "PRIMARYGEOL4":
			return getCommaSeparatedString(customerCompleteInfo.getGeography("primaryGeoL4"));
		case "USERSKILLS":
			return getCommaSeparatedString(customerCompleteInfo.getUserSkills());
		default:
			value = inputValue; // Default case returns inputValue itself
			break;
		}

		return value;
	}

	/**
	 * Joins the elements with commas and drops the trailing one, e.g. [North, West] becomes
	 * "North,West". A null or empty list gives "".
	 */
	private static String getCommaSeparatedString(List<String> geos) {
		String geoNames = "";
		if (null != geos && !geos.isEmpty()) {
			for (String geo : geos) {
				geoNames = geoNames + geo + ",";
			}
			return geoNames.substring(0, geoNames.length() - 1);
		}
		return geoNames;
	}

	public void enableFilterWithParameter(Filter filter, String type, String operator, String columnName,
			String inputValue) {
		logger.debug("Input Value " + inputValue + " Filter " + filter.toString() + " type " + type + " operator "
				+ operator + " columnName " + columnName);

		// For example, "$user.userId" strips the prefix and looks up USERID, so the customer's id
		// replaces the literal input.
		if (inputValue.startsWith("$user.")) {
			String userFieldName = inputValue.substring("$user.".length());
			inputValue = (String) getCustomerInfoValue(userFieldName, customerInfo);
		}
		// Operators match here in any case. The filter name built in enableFilters keeps the
		// operator exactly as written in the profile.
		switch (operator.toUpperCase()) { // Change to uppercase for consistency
		// A comma switches to a list parameter: "1,2,3" with type INTEGER binds [1, 2, 3]. A value
		// without a comma binds one scalar. Pieces are not trimmed, so "1, 2" hands " 2" to
		// Integer.parseInt, which throws.
		case "IN":
			if (inputValue.contains(",")) {
				List<Object> list = new ArrayList<>();
				for (String value : inputValue.split(",")) {
					list.add(convertToType(type, value));
				}
				logger.debug("List Parameter is coming " + list.toString());
				filter.setParameterList(columnName, list);
			} else {
				filter.setParameter(columnName, convertToType(type, inputValue));
			}
			break;

		case "NIN":
			if (inputValue.contains(",")) {
				List<Object> list = new ArrayList<>();
				for (String value : inputValue.split(",")) {
					list.add(convertToType(type, value));
				}
				filter.setParameterList(columnName, list);
			} else {
				filter.setParameter(columnName, convertToType(type, inputValue));
			}
			break;

		// EQ, NEQ, GT, LT, LTEQ and GTEQ all bind one parameter the same way. They differ only in
		// which filter enableFilters enabled, whose name ends with the operator.
		case "EQ":
			filter.setParameter(columnName, convertToType(type, inputValue)); // Use setParameter for equality
			break;

		case "NEQ":
			filter.setParameter(columnName, convertToType(type, inputValue)); // Use setParameter for not equal
			break;

		// Exactly two pieces are needed. With type INTEGER, "10,20" binds columnName_MIN=10 and
		// columnName_MAX=20. Any other count only logs and binds nothing.
		case "BW":
			if (inputValue.contains(",")) {
				String[] values = inputValue.split(",");
				if (values.length == 2) {
					Object minValue = convertToType(type, values[0]);
					Object maxValue = convertToType(type, values[1]);
					filter.setParameter(columnName + "_MIN", minValue);
					filter.setParameter(columnName + "_MAX", maxValue);
					logger.debug("Printing the Column Name and Min_MAX value " + columnName + "_MAX " + columnName
							+ "_MIN minValue " + minValue + " maxValue " + maxValue);
				} else {
					logger.debug("Invalid BETWEEN condition. Expected two values separated by comma.");
				}
			} else {
				logger.debug("Invalid BETWEEN condition. Expected two values separated by comma.");
			}
			break;

		case "GT":
			filter.setParameter(columnName, convertToType(type, inputValue)); // Use setParameter for greater than
			break;

		case "LT":
			filter.setParameter(columnName, convertToType(type, inputValue)); // Use setParameter for less than
			break;

		case "LTEQ":
			filter.setParameter(columnName, convertToType(type, inputValue)); // Use setParameter for less than or equal
			break;

		case "GTEQ":
			filter.setParameter(columnName, convertToType(type, inputValue)); // Use setParameter for greater than or
																				// equal
			break;

		// An unknown operator binds no parameter, though the filter has already been enabled by
		// the caller.
		default:
			logger.debug("Unsupported operator: " + operator);
			break;
		}
	}

	/**
	 * The type name matches case-insensitively, and an unknown type returns the text unchanged.
	 * Number parse errors propagate to the caller.
	 */
	private Object convertToType(String type, String value) {
		logger.debug("Converting value " + value + " with type " + type);
		switch (type.toUpperCase()) {
		case "INTEGER":
			// A decimal is truncated toward zero, e.g. "12.7" becomes 12.
			if (value.contains(".")) {
				return (int) Double.parseDouble(value);
			} else {
				return Integer.parseInt(value);
			}
		case "LONG":
			return Long.parseLong(value);
		case "BOOLEAN":
			return Boolean.parseBoolean(value);
		case "DOUBLE":
			return Double.parseDouble(value);
		case "DATE":
			try {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				return sdf.parse(value);
			} catch (Exception e) {
				logger.error("Error Parsing the format ");
			}
		default:
			return value;
		}
	}

	/**
	 * Walks every application, schema and entity in the parsed profile. The application name is
	 * only logged, so matching entries from every application apply. An entity matches when its
	 * profile name equals entityClassName ignoring case. Each column or property that has both an
	 * inputValue and an operator enables one filter; others are skipped.
	 */
	private void enableFilters(String entityClassName, String aoaProfileJson, Session session,
			List<String> appliedFilters) {
		// Business Logic to apply the filters using Filter Names
		List<AOASchemaHolder> aoaSchemaHolder = null;

		List<AoaApplicationHolder> appList = AoaConfigParser.getApplicationList(aoaProfileJson);
		for (AoaApplicationHolder aoaApplicationHolder : appList) {
			String appName = aoaApplicationHolder.getApplicationName();
			logger.debug("App Name coming from Profile JSON is " + appName);

			aoaSchemaHolder = aoaApplicationHolder.getInternalSchema();
			for (AOASchemaHolder schemaHolder : aoaSchemaHolder) {
				List<AoaEntityHolder> entities = schemaHolder.getEntities();
				logger.info("Entity Size coming is " + entities.size());
				for (AoaEntityHolder aoaEntityHolder : entities) {

					logger.debug("AOA Entity name coming is " + aoaEntityHolder.getEntityName());
					if (aoaEntityHolder.getEntityName().equalsIgnoreCase(entityClassName)) {

						logger.debug("Going to fetch Column Names for " + entityClassName);
						List<AoaColumnHolder> columns = aoaEntityHolder.getColumns();

						for (AoaColumnHolder columnHolder : columns) {
							// An "object" column carries nested properties. Each property becomes
							// its own filter, with that property's type and column name used for
							// binding.
							if (columnHolder.getType().equalsIgnoreCase("object")) {
								logger.debug("Going to apply the Filter for object Type ");
								List<AoaObjectEntityPropertiesHolder> objectProperties = columnHolder.getProperties();
								for (AoaObjectEntityPropertiesHolder objectColumn : objectProperties) {
									String inputValue = objectColumn.getInputValue();
									String operator = objectColumn.getOperator();
									if (null != inputValue && null != operator) {
										logger.debug("Input Value is coming " + inputValue + " Operator is coming "
												+ operator);

										String parentColumnName = columnHolder.getColumnName();
										String columnName = objectColumn.getColumnName();
										String entityName = aoaEntityHolder.getEntityName();
										// Example: entity "Order", parent column "address",
										// property "city", operator "IN" give
										// "orderAddressCityINFilter". An empty name makes
										// substring throw.
										String filterName = entityName.substring(0, 1).toLowerCase()
												+ entityName.substring(1)
												+ parentColumnName.substring(0, 1).toUpperCase()
												+ parentColumnName.substring(1)
												+ columnName.substring(0, 1).toUpperCase() + columnName.substring(1)
												+ operator + "Filter";

										logger.debug("Applying Filter Name is for Object type " + filterName);
										// Hibernate rejects a filter name that has no matching
										// filter definition. The exception reaches the calling
										// advice, whose finally still disables the names recorded
										// so far.
										enableFilterWithParameter(session.enableFilter(filterName),
												objectColumn.getType(), operator, columnName, inputValue);
										
										// The name is recorded only after its parameters are
										// bound, and disableFilters turns off only recorded names.
										appliedFilters.add(filterName); // Track filter
									}
								}
							} else {
								String inputValue = columnHolder.getInputValue();
								String operator = columnHolder.getOperator();
								if (null != inputValue && null != operator) {
									logger.debug("Input Value is coming " + inputValue + " Operator is coming "
											+ operator);
									String columnName = columnHolder.getColumnName();
									String entityName = aoaEntityHolder.getEntityName();
									// Example: entity "Order", column "status", operator "EQ" give
									// "orderStatusEQFilter", and the parameter is bound under the
									// name "status".
									String filterName = entityName.substring(0, 1).toLowerCase()
											+ entityName.substring(1) + columnName.substring(0, 1).toUpperCase()
											+ columnName.substring(1) + columnHolder.getOperator() + "Filter";
									logger.debug("Applying Filter Name is " + filterName);
									enableFilterWithParameter(session.enableFilter(filterName), columnHolder.getType(),
											operator, columnHolder.getColumnName(), inputValue);
									appliedFilters.add(filterName); // Track filter
								}

							}

						}
					}
				}
			}
		}
	}

	/**
	 * Disables filters that were previously enabled.
	 *
	 * @param session        the Hibernate session
	 * @param appliedFilters the list of filters to disable
	 */
	private void disableFilters(Session session, List<String> appliedFilters) {
		logger.debug("Going to disable Filter");
		// Filters are disabled in the order they were enabled, and a name recorded twice is
		// disabled twice.
		for (String filterName : appliedFilters) {
			logger.debug("Going to disable Filter " + filterName);
			System.out.println("Going to disable Filter " + filterName);
			session.disableFilter(filterName);
		}
	}
}
